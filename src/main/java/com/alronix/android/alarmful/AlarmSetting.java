/*
 * Lets the user edit one stored alarm, chosen by the "id" extra of the launching intent, and then
 * save it, delete it or leave without changes. onCreate loads the row from AlarmSettingDb into the
 * member fields, shows those values, and then attaches listeners. From then on each control or
 * dialog writes its choice back into the same fields. Those fields are the only state shared
 * between the callbacks. Save writes every field back with replace and re-arms the alarm through
 * AlarmCommonDefs, while delete removes the row and cancels the alarm, the snooze and the snooze
 * notification for that id.
 */
package com.alronix.android.alarmful;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

public class AlarmSetting extends Activity {
	/**
	 * Request code for the system ringtone picker; onActivityResult acts only on results carrying
	 * this code.
	 */
	private final static int RINGTONE_PICKER = 10001;
	private AlarmSettingDb mDb;
	private int mId = 0;
	private boolean mEnable = false;

	/**
	 * Alarm time packed as hour * 100 + minute, so 07:30 is held as 730; the -1 default is
	 * overwritten when the row is loaded.
	 */
	private int mTime = -1;
	/**
	 * Set by setTimeText and by the picker listener. Save checks it to decide whether the alarm
	 * must be cancelled and set again.
	 */
	private boolean mTimeUpdated = false;
	private boolean[] mDay = new boolean[7];
	private boolean[] mTmpSettingDay = new boolean[7]; // day setting dialog
	private String mSound = null;
	/**
	 * This field and the other settings below that have no control on this screen are loaded from
	 * the row and written back unchanged on save.
	 */
	private int mSoundVolume = -1;
	private int mSoundInMannerMode = -1;

	private boolean mVibration = false;
	private boolean mSnooze = false;
	private int mSnoozeDuration = -1; // minutes
	private int mSoundFadeIn = -1;
	private int mStopType = -1;
	private int mCalcLevel = -1;
	private int mCalcNum = -1;
	private int mShakeNum = -1;

	/**
	 * Request code passed to requestPermissions in soundRowSelected and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_READ_MEDIA = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_setting);

		// ステータスバーの色を指定
		AlarmCommonDefs.setStatusBarColor(this, getWindow());

		// バナー広告表示
		AdManager adManager = new AdManager(this, this);
		adManager.loadAdBanner(findViewById(R.id.ad_view_container), getString(R.string.adUnitId_setting));

		// The order matters: the fields must be loaded before refreshSettingData and
		// setupSettingMenu read them to fill the views.
		setupInitialSettingData();
		refreshSettingData();
		setupSettingMenu();
		setupBottomButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not only on first creation.
		AlarmCommonDefs.startAlarmShakeActivityIfAlarming(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		Log.d("devstudio", "onRequestPermissionsResult:" + requestCode);

		switch (requestCode) {
			// The ringtone picker opens only after the media permission is granted. A denial, or
			// an empty result array from a cancelled request, shows the please-permit message
			// instead.
			case PERMISSIONS_REQUEST_READ_MEDIA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showSoundDialog();
				} else {
					showPermissionMsgDialog();
				}
				break;
			}
		}
	}

	private void showPermissionMsgDialog() {
		new AlertDialog.Builder(AlarmSetting.this)
			.setMessage(getResources().getString(R.string.please_permit))
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
	}
	    
    /**
     * Reads the row for the id passed in the intent. If the extra is absent, the id defaults to 0.
     * The cursor is closed once every column has been copied into a field.
     */
    private void setupInitialSettingData() {
    	mDb = new AlarmSettingDb(getApplicationContext());
    	
    	// 引数からIDを取得
    	Intent intent = getIntent();
    	mId = intent.getIntExtra("id", 0);
		// The id column is not read here.
		Cursor c = mDb.query(mId);
		mEnable = c.getInt(AlarmSettingDb.DB_INDEX_ENABLE) == 1;

		mTime = c.getInt(AlarmSettingDb.DB_INDEX_TIME);
		// The day column is stored as one integer, and getDayValue expands it into the
		// seven-element boolean array used by the day buttons.
		mDay = AlarmSettingDb.getDayValue(c.getInt(AlarmSettingDb.DB_INDEX_DAY));
		mSound = c.getString(AlarmSettingDb.DB_INDEX_SOUND);
		mSoundVolume = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_VOLUME);
		mSoundInMannerMode = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_IN_MANNER_MODE);

		mVibration = c.getInt(AlarmSettingDb.DB_INDEX_VIBRATION) == 1;
		mSnooze = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE) == 1;
		mSnoozeDuration = c.getInt(AlarmSettingDb.DB_INDEX_SNOOZE_DURATION);
		mSoundFadeIn = c.getInt(AlarmSettingDb.DB_INDEX_SOUND_FADEIN);
		mStopType = c.getInt(AlarmSettingDb.DB_INDEX_STOP_TYPE);
		mCalcLevel = c.getInt(AlarmSettingDb.DB_INDEX_CALC_LEVEL);
		mCalcNum = c.getInt(AlarmSettingDb.DB_INDEX_CALC_NUM);
		mShakeNum = c.getInt(AlarmSettingDb.DB_INDEX_SHAKE_NUM);
		c.close();
    }
    
    /**
     * Pushes the loaded field values into the views. Because setTimeText also sets mTimeUpdated,
     * the flag is already true once onCreate finishes, so save re-arms the alarm even if the time
     * is untouched.
     */
    private void refreshSettingData() {
    	// set time 
    	setTimeText(AlarmSettingDb.getHour(mTime), AlarmSettingDb.getMin(mTime));
    	setDayText(mDay);
		setSoundText(mSound);
		setSnoozeDurationText(mSnoozeDuration);
		setShakeNumText(mShakeNum);
    }

    /**
     * Applies the current values before attaching each listener. Because of that order, setting
     * the initial hour, minute and checked state does not run the change callbacks.
     */
    private void setupSettingMenu() {
		TimePicker timePicker = findViewById(R.id.setting_time_picker);
		LinearLayout dayContainer = findViewById(R.id.setting_day_container);
		TableRow row = findViewById(R.id.setting_sound_row);
		TableRow snoozeDurationRow = findViewById(R.id.setting_snooze_duration_row);
		TableRow shakeRow = findViewById(R.id.setting_shake_row);

		// 時刻選択コントロール
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(AlarmSettingDb.getHour(mTime));
		timePicker.setCurrentMinute(AlarmSettingDb.getMin(mTime));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				setTimeText(hourOfDay, minute);
				// Same packed form as on load, e.g. 23:05 becomes 2305.
				mTime = hourOfDay * 100 + minute; // 時間の内部表現として4桁形式に変換
				mTimeUpdated = true;
			}
		});
		
		// 曜日選択コントロール
		for (int i=0; i<7; i++) {
			ToggleButton dayButton = (ToggleButton)dayContainer.getChildAt(i);
			dayButton.setChecked(mDay[i]);
			dayButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each button id maps to one fixed day slot. A button whose id matches none of
					// these leaves mDay unchanged.
					if (buttonView.getId() == R.id.setting_day_mon) {
						mDay[AlarmSettingDb.DB_DAY_INDEX_MONDAY] = isChecked;
					} else if (buttonView.getId() == R.id.setting_day_tue) {
						mDay[AlarmSettingDb.DB_DAY_INDEX_TUESDAY] = isChecked;
					} else if (buttonView.getId() == R.id.setting_day_wed) {
						mDay[AlarmSettingDb.DB_DAY_INDEX_WEDNESDAY] = isChecked;
					} else if (buttonView.getId() == R.id.setting_day_thu) {
						mDay[AlarmSettingDb.DB_DAY_INDEX_THURSDAY] = isChecked;
					} else if (buttonView.getId() == R.id.setting_day_fri) {
						mDay[AlarmSettingDb.DB_DAY_INDEX_FRIDAY] = isChecked;
					} else if (buttonView.getId() == R.id.setting_day_sat) {
						mDay[AlarmSettingDb.DB_DAY_INDEX_SATURDAY] = isChecked;
					} else if (buttonView.getId() == R.id.setting_day_sun) {
						mDay[AlarmSettingDb.DB_DAY_INDEX_SUNDAY] = isChecked;
					}
				}
			});
		}

		// サウンド選択コントロール
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundRowSelected();
			}
		});
		
		// スヌーズ間隔選択コントロール
		snoozeDurationRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSnoozeDurationDialog();
			}
		});

		// アラーム停止方法選択コントロール
		shakeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShakeSettingDialog();
			}
		});

    }
    
    private void setupBottomButton() {
		Button saveButton = findViewById(R.id.setting_save);
		Button backButton = findViewById(R.id.setting_back);
		Button deleteButton = findViewById(R.id.setting_delete);

		// 戻るボタン
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// 保存ボタン
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 設定を保存してfinish
				mEnable = true; // save時はenableにする
				// Replaces the whole row, so every field, including those not editable here, must
				// hold the value loaded in setupInitialSettingData.
				mDb.replace(mEnable, mId, mTime, AlarmSettingDb.getDayValue(mDay),
						mSound, mSoundVolume, mSoundInMannerMode, mVibration,
						mSnooze, mSnoozeDuration, mSoundFadeIn, mStopType, mCalcLevel, mCalcNum, mShakeNum);

				// Runs after the row is written. When snooze is off, any pending snooze for this
				// id is cancelled; when it is on, nothing is touched.
				updateSnooze();
				
				// 時刻を変更している場合はアラームの再設定
				if (mTimeUpdated == true) {
					resetAlarm();
				}

				finish();
			}
		});
		
		// 削除ボタン
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteConfirmation();
			}
		});
    }

	/**
	 * Picking a sound needs permission to read media. If it is already granted the picker opens at
	 * once; otherwise the request result is handled in onRequestPermissionsResult.
	 */
	private void soundRowSelected() {
		if (AlarmCommonDefs.isReadMediaPermissionGranted(this)) {
			// すでに許可されている
			showSoundDialog();

		} else {
			// 権限をリクエスト
			ActivityCompat.requestPermissions(this,
					new String[]{AlarmCommonDefs.getReadMediaPermissionId()},
					PERMISSIONS_REQUEST_READ_MEDIA);
		}
	}

    private void updateSnooze() {
    	if (mSnooze == false) {
			// スヌーズをキャンセル
			cancelSnooze(mId);
    	}
    }
    
    /**
     * Cancels first so the old schedule for this id is cleared before the new time from mTime is
     * set.
     */
    private void resetAlarm() {
		cancelAlarm(mId);
		setAlarm(mId);
    }

	/**
	 * Nothing is deleted until the user confirms. OK removes the row, cancels everything scheduled
	 * for this id and closes the screen; Cancel only closes the dialog.
	 */
	private void deleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirmation);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDb.delete(mId);
				
				cancelAlarm(mId); // アラームをキャンセル
				cancelSnooze(mId); // スヌーズをキャンセル
				cancelSnoozeNotification(mId); // スヌーズ通知をキャンセル
				
				finish(); // finish this activity
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

    private void cancelSnoozeNotification(int id) {
		AlarmCommonDefs.cancelSnoozeNotification(this, mDb, id);
	}

	private void setAlarm(int id) {
		AlarmCommonDefs.setAlarm(this, mTime, id);
	}

	private void cancelAlarm(int id) {
		AlarmCommonDefs.cancelAlarm(this, id);
	}

	// スヌーズアラームをキャンセル
	private void cancelSnooze(int id) {
		AlarmCommonDefs.cancelSnooze(this, id);
	}
	    
    /**
     * Besides moving the picker, this stores the packed time and marks it as changed, so any
     * caller, including the picker's own listener, updates mTime as a side effect.
     */
    private void setTimeText(int hour, int min) {
		TimePicker timePicker = findViewById(R.id.setting_time_picker);
		mTime = hour * 100 + min;
		mTimeUpdated = true;
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(min);
    }

	/**
	 * Works on a copy in mTmpSettingDay, so ticks made in the dialog reach mDay only when OK is
	 * pressed and are dropped on Cancel.
	 */
	private void showDayDialog() {
		Resources res = getResources();
		CharSequence[] days = res.getStringArray(R.array.setting_day_of_the_week);
		for (int i=0; i<7; i++) mTmpSettingDay[i] = mDay[i];
		
		new AlertDialog.Builder(this)
			.setMultiChoiceItems(days, mDay, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					mTmpSettingDay[which] = isChecked;
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i=0; i<7; i++) {
						mDay[i] = mTmpSettingDay[i];
						setDayText(mDay);
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	}
    
    private void setDayText(boolean[] day) {
		LinearLayout dayContainer = findViewById(R.id.setting_day_container);
		AlarmCommonDefs.setDayStatus(dayContainer, day);
    }
    
	/**
	 * The preselected item comes from getSnoozeDurationIndex on the stored minutes. Tapping an
	 * item converts its index back to minutes, applies it, and closes the dialog without an OK
	 * button.
	 */
	private void showSnoozeDurationDialog() {
		Resources res = getResources();
		String[] snoozeDuration = res.getStringArray(R.array.setting_snooze_duration_items);
		new AlertDialog.Builder(this)
			.setSingleChoiceItems(
				snoozeDuration,
				AlarmSettingDb.getSnoozeDurationIndex(mSnoozeDuration),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setSnoozeDurationText(AlarmSettingDb.getSnoozeDuration(which));
						dialog.dismiss();
				}
			}).show();
	}

	/**
	 * Besides the label, this is where mSnoozeDuration is assigned, so the dialog's choice reaches
	 * save through this call.
	 */
	private void setSnoozeDurationText(int duration) {
		Resources res = getResources();
		String[] snoozeDuration = res.getStringArray(R.array.setting_snooze_duration_items);
		mSnoozeDuration = duration;
		TextView textView = findViewById(R.id.setting_snooze_duration_val);
		String minute = getString(R.string.setting_minute);
		// The label shows the raw minute count followed by the localized unit, e.g. 10 and the
		// unit string.
		textView.setText(Integer.toString(mSnoozeDuration) + " " + minute);
	}
    
    /**
     * Opens the system picker limited to alarm sounds, with no silent entry. The stored sound is
     * preselected if there is one; otherwise RingtoneManager.getValidRingtoneUri supplies the
     * default.
     */
    private void showSoundDialog() {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.setting_sound));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false); // サイレントは選択肢に不要
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM); // アラームのみ
		Uri existingUri = (mSound != null) ? Uri.parse(mSound) : null;
		
		if (existingUri != null) {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);	
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager
					.getValidRingtoneUri(getApplicationContext())); // 標準の優先順で使用
		}
		startActivityForResult(intent, RINGTONE_PICKER);
    }

	private void setShakeNumText(int shakeNum) {
		TextView textView = findViewById(R.id.setting_shake_val);
		textView.setText(Integer.toString(shakeNum) + " " +
			getResources().getString(R.string.shake_time_unit));
	}

	/**
	 * The picker's internal values are indexes 0 to 9, and displayedValues shows the shake count
	 * for each index. The stored count converts to an index by subtracting DB_SHAKE_NUM_MIN and
	 * dividing by DB_SHAKE_NUM_INTERVAL. With the 5, 10, 15 steps noted below, 15 maps to index
	 * (15 - 5) / 5 = 2, and index 2 maps back to 5 + 2 * 5 = 15.
	 */
	private void showShakeSettingDialog() {
		View view = getLayoutInflater().inflate(R.layout.alarm_setting_shake_dialog, null, false);
		final NumberPicker numberPicker = view.findViewById(R.id.shake_numberPicker);
		// numberPickerの設定
		String[] displayedValues = new String[10];
		for (int i=0; i<displayedValues.length; i++) {
			// 5刻みで設定
			int data = AlarmSettingDb.DB_SHAKE_NUM_MIN + (i * AlarmSettingDb.DB_SHAKE_NUM_INTERVAL);
			displayedValues[i] = String.valueOf(data);
		}
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(9);
		numberPicker.setDisplayedValues(displayedValues);
		Log.d("alarmapp", "mShakeNum=" + mShakeNum + " shiki=" + (mShakeNum - AlarmSettingDb.DB_SHAKE_NUM_MIN) / AlarmSettingDb.DB_SHAKE_NUM_INTERVAL);

		numberPicker.setValue((mShakeNum - AlarmSettingDb.DB_SHAKE_NUM_MIN) / AlarmSettingDb.DB_SHAKE_NUM_INTERVAL); // インデックスの設定（5,10,15,20...）

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				int shakeNum = numberPicker.getValue();
				// Only OK commits the choice; the Cancel button has no listener, so it leaves
				// mShakeNum as it was.
				mShakeNum = AlarmSettingDb.DB_SHAKE_NUM_MIN + (shakeNum * AlarmSettingDb.DB_SHAKE_NUM_INTERVAL); // 5,10,15...の数字に直す
				setShakeNumText(mShakeNum);
				dialogInterface.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.setView(view);
		builder.setTitle(getResources().getString(R.string.shake_dialog_title));
		builder.create().show();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results from other requests, or a picker closed without RESULT_OK, leave mSound
        // untouched; the call still falls through to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == RINGTONE_PICKER) {
	        // A picked sound updates both the label and mSound, and reaches the database only when
	        // save is pressed. A null URI keeps the previous sound and shows a toast.
	        Uri uri = data.getExtras().getParcelable(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        if(uri != null){
	        	Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), uri);
	        	TextView textview = findViewById(R.id.setting_sound_val);
	        	textview.setText(ringtone.getTitle(this.getApplicationContext()));
	        	mSound = uri.toString();
	        }else{
	        	Toast.makeText(this, getResources().getString(R.string.alarm_sound_not_found), Toast.LENGTH_LONG).show();
	        }
        }

       super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null stored sound leaves the label as the layout defines it. If the stored URI no longer
     * resolves to a ringtone, the screen cannot continue and noRingtoneFinish takes over.
     */
    private void setSoundText(String soundUri) {
    	if (soundUri == null) return;

    	Uri uri = Uri.parse(soundUri);
    	if(uri == null) return;
    	Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), uri);
		if (ringtone == null) {
			noRingtoneFinish();
		} else {
			TextView textView = findViewById(R.id.setting_sound_val);
			textView.setText(ringtone.getTitle(this.getApplicationContext()));
		}
	}

	/**
	 * The dialog cannot be dismissed with back or by tapping outside, so the only way out is OK,
	 * which closes the whole settings screen without saving.
	 */
	private void noRingtoneFinish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.toast_no_ringtone));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishAlarmSetting();
					}
				});
		builder.setCancelable(false);
		builder.create().show();
	}

	private void finishAlarmSetting() {
		finish();
	}
}
