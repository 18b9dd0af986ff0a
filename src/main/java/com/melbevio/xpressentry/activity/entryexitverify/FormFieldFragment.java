/*
 * Builds a data-driven form for one user activity, collects the answers and queues them for the
 * server. In onCreateView the field IDs in the "form_fields_displayed" preference select rows from
 * activity_form_fields, and each row becomes an ActivityFormFieldData plus its input view, tagged
 * with the field id. submitForm later finds those views by tag, validates them, encodes them as
 * "id=..+value=..;" pairs and hands them to ServerSync through sentRequest. Broadcasts from the
 * health-device service fill numeric fields or set checkbox and yes/no answers by checking
 * readings against each field's validation rule. The receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.ActivityFormFieldData;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * lstActivityFormFieldData is the shared link between steps: onCreateView fills it and attaches
 * each field's prompt and input views (tvPrompt, vData), then submitForm and insertBluetoothTemp
 * read the live view state through it.
 */
public class FormFieldFragment extends Fragment {
	public static final String TAG = "secondaryValidationFrag";
	protected SharedPreferences prefs;
	/**
	 * Comes from the "uao" argument and may stay null. submitForm passes it to sentRequest, which
	 * reads its fields directly, so a submit needs a non-null uao.
	 */
	private UserActivityObject uao;
	private Bundle arguments;
	private TextView tvUaoFirstName, tvUaoLastName;
	private ImageView ivUaoImage, imgBluetoothIcon;
	private FrameLayout formFrameLayout;
	private LinearLayout formLinearLayout, ll_name_layer;
	private cBroadcastBluetoothReceiver broadcastBluetoothReceiver;
	private boolean bUsersDenied = false;
	/**
	 * Holds one entry per matching database row, in cursor order. The on-screen order comes from
	 * the preference string instead.
	 */
	private ArrayList<ActivityFormFieldData> lstActivityFormFieldData = new ArrayList<>();
	/**
	 * Created in onCreateView, so sentRequest can only run once the view has been built.
	 */
	private ServerSync syncClass;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// If there are no arguments, containsKey throws, the exception is caught and logged, and
		// uao is left null.
		try {
			arguments = getArguments();
			if (arguments.containsKey("uao"))
				uao = (UserActivityObject) arguments.getSerializable("uao");
		}catch (Exception e){
			Log.e(TAG, "onCreate: UAO Object does not exist. Creating new UAO");
		}
		// Without this flag the options-menu callbacks below are not called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_field, container, false);
		syncClass = new ServerSync(getActivity().getApplicationContext());
		tvUaoFirstName = view.findViewById(R.id.tv_uao_first_name);
		tvUaoLastName = view.findViewById(R.id.tv_uao_last_name);
		ivUaoImage = view.findViewById(R.id.iv_uao_user);
		formFrameLayout = view.findViewById(R.id.formFrameLayout);
		formLinearLayout = view.findViewById(R.id.formLinearLayout);
		ll_name_layer = view.findViewById(R.id.ll_name_layer);
		ll_name_layer.setVisibility(View.VISIBLE);

		// Stays null when the preference is empty. The form-building block below then checks for
		// null and builds no rows.
		String[] fieldIds = null;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		getActivity().setTitle(XPressEntry.getInstance().getFormFieldTitle());
		// Holds semicolon-separated field IDs such as "12;7;30". An empty string means no form is
		// configured.
		String form_fields_displayed = sharedPreferences.getString("form_fields_displayed", "");

		if (!form_fields_displayed.equals("")) {
			// "12;7;30" splits into ["12","7","30"], and this array fixes the display order used
			// further down.
			fieldIds = form_fields_displayed.split(";");
			StringBuilder stringBuilder = new StringBuilder();

			// A value made only of separators, such as ";", splits into an empty array. This check
			// skips it, so the query is never built with an empty condition.
			if (fieldIds.length > 0) {
				for (String fieldId : fieldIds)
					stringBuilder.append("ID = ").append(fieldId).append(" OR ");

				// Removes the trailing " OR " (four characters). For example, "ID = 12 OR ID = 7
				// OR " becomes "ID = 12 OR ID = 7".
				String strField = stringBuilder.subSequence(0, stringBuilder.length() - 4).toString();
				// Only rows whose deleted_at is unset are loaded. An ID missing from the table
				// therefore has no row and gets no view.
				String sqlQuery = "(" + strField + ") AND deleted_at IS NULL";

				CoreDatabase coreDB = DatabaseSingleton.get().getCoreDB();
				String query = "SELECT * FROM activity_form_fields WHERE " + sqlQuery;
				// Try-with-resources closes the cursor. Any exception, such as a missing column,
				// is printed, and rows read before the failure stay in the list.
				try (Cursor cursor = coreDB.rawQuery(query, null)) {
					if (cursor.moveToFirst()) {
						ActivityFormFieldData activityFormFieldData;
						while (!cursor.isAfterLast()) {
							activityFormFieldData = new ActivityFormFieldData();
							activityFormFieldData.id = cursor.getInt(cursor.getColumnIndex("id"));
							activityFormFieldData.name = cursor.getString(cursor.getColumnIndex("name"));
							activityFormFieldData.prompt = cursor.getString(cursor.getColumnIndex("prompt"));
							activityFormFieldData.fieldType = cursor.getInt(cursor.getColumnIndex("input_field_type"));
							// Any non-zero is_required or support_bt_device value counts as true.
							activityFormFieldData.required = cursor.getInt(cursor.getColumnIndex("is_required")) == 0 ? false : true;
							activityFormFieldData.supportBTDevice = cursor.getInt(cursor.getColumnIndex("support_bt_device")) == 0 ? false : true;
							activityFormFieldData.validationType = cursor.getInt(cursor.getColumnIndex("validation_type"));
							activityFormFieldData.validationSuccessValue = cursor.getString(cursor.getColumnIndex("validation_success_value"));

							lstActivityFormFieldData.add(activityFormFieldData);
							cursor.moveToNext();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Name and picture are filled only when a uao was passed in. Otherwise the name layer
		// stays visible but unfilled.
		if (uao != null) {
			if (tvUaoFirstName != null)
				tvUaoFirstName.setText(uao.getFirstName());
			if (tvUaoLastName != null)
				tvUaoLastName.setText(uao.getLastName());
			if (ivUaoImage != null)
				XPEUserImageDisplayHelper.getInstance(getActivity())
						.displayUserImage(uao.getGender(), uao.getImageLocation(), ivUaoImage, new XPEUserImageDisplayHelper.OnImageClickListener() {
							@Override
							public void onImageClick(String imageLocation) {
								// Tapping the user picture opens the larger preview from
								// enlargeImage.
								enlargeImage(imageLocation, uao.getGender());
							}
						});

		}

		// Each preference ID is matched against every loaded row, so rows appear in preference
		// order. An ID listed twice is built twice, and its entry's tvPrompt and vData then point
		// at the later views.
		if(lstActivityFormFieldData.size() > 0 && fieldIds != null) {
			// One red " *" span is appended to every required prompt, so a required field shows
			// its label followed by a red asterisk.
			Spannable reqStar = new SpannableString(" *");
			reqStar.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF0000")), 0, reqStar.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			for (String fieldId : fieldIds) {
				for (ActivityFormFieldData activityFormFieldData : lstActivityFormFieldData) {
					if (fieldId.equals(String.valueOf(activityFormFieldData.id))) {
						LinearLayout horizontalLayout = new LinearLayout(getContext());

						activityFormFieldData.tvPrompt = new TextView(getContext());

						// The fieldType codes, as built here, are: 0 checkbox, 1 text, 2 whole
						// number, 3 decimal, 4 yes/no radio pair, 5 deny button, 6 label only. Any
						// other value adds an empty row and leaves vData null.
						switch (activityFormFieldData.fieldType) {
							case 0:
								CheckBox checkBox = new CheckBox(getContext());

								// The prompt gets the field id only as a view ID, never as a tag.
								// That keeps findViewWithTag in submitForm landing on the input
								// view rather than the label.
								activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);

								activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);

								if (activityFormFieldData.required)
									activityFormFieldData.tvPrompt.append(reqStar);

								// Weight 1 with MATCH_PARENT lets the prompt take the row's spare
								// width, while the checkbox keeps weight 0 and wraps its content.
								LinearLayout.LayoutParams textView_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); //Controls size of Elements
								textView_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								textView_layoutParams.setMargins(5, 15, 7, 15); //controls the position of elements

								activityFormFieldData.tvPrompt.setLayoutParams(textView_layoutParams);
								activityFormFieldData.tvPrompt.setTextSize(20);

								checkBox.setId(activityFormFieldData.id);
								// The tag is the boxed Integer id. submitForm looks it up with an
								// Integer, so changing the tag to a String would stop the field
								// from being found.
								checkBox.setTag(activityFormFieldData.id);

								LinearLayout.LayoutParams checkbox_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0); //controls check box size
								checkbox_layoutParams.setMargins(30, 0, 40, 0); //controls check box position
								checkbox_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								checkBox.setLayoutParams(checkbox_layoutParams);

								checkBox.setScaleX((float) 1.5);
								checkBox.setScaleY((float) 1.5);
								horizontalLayout.addView(activityFormFieldData.tvPrompt);
								horizontalLayout.addView(checkBox);
								activityFormFieldData.vData = checkBox;
								break;
							case 1:
								EditText editText = new EditText(getContext());
								editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
								// The text field starts with IME_ACTION_NEXT.
								// setEditTextImeOptionDone later switches only the last EditText
								// on the form to DONE.
								editText.setRawInputType(InputType.TYPE_CLASS_TEXT); //sets the inputType

								activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);

								activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);

								if (activityFormFieldData.required)
									activityFormFieldData.tvPrompt.append(reqStar);

								LinearLayout.LayoutParams textField_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); //Controls size of Elements
								textField_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								textField_layoutParams.setMargins(5, 15, 7, 15); //controls the position of elements

								activityFormFieldData.tvPrompt.setLayoutParams(textField_layoutParams);
								activityFormFieldData.tvPrompt.setTextSize(20);

								editText.setId(activityFormFieldData.id);
								editText.setTag(activityFormFieldData.id);
								editText.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.border)); //sets the border drawable
								editText.setTextSize(20); //sets the text size
								LinearLayout.LayoutParams editText_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); //Controls size of Elements
								editText_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								editText_layoutParams.setMargins(5, 15, 5, 15); //controls the position of elements
								editText.setPadding(5, 5, 5, 5);
								editText.setLayoutParams(editText_layoutParams);

								horizontalLayout.addView(activityFormFieldData.tvPrompt);
								horizontalLayout.addView(editText);
								activityFormFieldData.vData = editText;
								break;
							case 2:
							case 3:
								EditText editNumberDecimal = new EditText(getContext());

								// Type 2 accepts digits only. Type 3 also accepts '.', with no
								// limit on how many, so input such as "1.2.3" is possible and
								// checkInputValue then reports it as out of range.
								if (activityFormFieldData.fieldType == 2) {
									editNumberDecimal.setInputType(InputType.TYPE_CLASS_NUMBER);
									editNumberDecimal.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
								} else {
									editNumberDecimal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); //sets the inputType
									editNumberDecimal.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
								}
								editNumberDecimal.setImeOptions(EditorInfo.IME_ACTION_NEXT);

								// Unlike the other types, this prompt gets no view ID. Only the
								// tag on the EditText matters for submitting.
								activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);

								if (activityFormFieldData.required)
									activityFormFieldData.tvPrompt.append(reqStar);

								LinearLayout.LayoutParams textDecimalField_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); //Controls size of Elements
								textDecimalField_layoutParams.setMargins(5, 15, 7, 15); //controls the position of elements
								textDecimalField_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								activityFormFieldData.tvPrompt.setLayoutParams(textDecimalField_layoutParams);
								activityFormFieldData.tvPrompt.setTextSize(20);

								editNumberDecimal.setId(activityFormFieldData.id);
								editNumberDecimal.setTag(activityFormFieldData.id);
								editNumberDecimal.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.border)); //sets the border drawable
								editNumberDecimal.setMinimumWidth(70);
								editNumberDecimal.setTextSize(20);
								LinearLayout.LayoutParams editText_decimal_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); //Controls size of Elements
								editText_decimal_layoutParams.setMargins(5, 15, 5, 15); //controls the position of elements
								editNumberDecimal.setPadding(5, 5, 5, 5);
								editNumberDecimal.setLayoutParams(editText_decimal_layoutParams);
								horizontalLayout.addView(activityFormFieldData.tvPrompt);
								horizontalLayout.addView(editNumberDecimal);
								activityFormFieldData.vData = editNumberDecimal;
								break;
							case 4:
								RadioGroup radioGroup = new RadioGroup(getContext());
								RadioButton rBtnYes = new RadioButton(getContext());
								RadioButton rBtnNo = new RadioButton(getContext());

								activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);

								activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);

								if (activityFormFieldData.required)
									activityFormFieldData.tvPrompt.append(reqStar);

								LinearLayout.LayoutParams textField_radiobtn_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); //Controls size of Elements
								textField_radiobtn_layoutParams.setMargins(5, 15, 7, 15); //controls the position of elements
								textField_radiobtn_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								activityFormFieldData.tvPrompt.setLayoutParams(textField_radiobtn_layoutParams);
								activityFormFieldData.tvPrompt.setTextSize(20);
								activityFormFieldData.tvPrompt.setGravity(Gravity.CENTER_VERTICAL);

								LinearLayout.LayoutParams rbtn_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								rbtn_layoutParams.setMargins(7, 15, 7, 15);

								rBtnYes.setLayoutParams(rbtn_layoutParams);
								rBtnNo.setLayoutParams(rbtn_layoutParams);
								// Generated IDs let the RadioGroup track which button is checked.
								// The tags "rbtn_yes" and "rbtn_no" are what insertBluetoothTemp
								// searches for.
								rBtnYes.setId(View.generateViewId());
								rBtnNo.setId(View.generateViewId());
								rBtnYes.setTag("rbtn_yes");
								rBtnNo.setTag("rbtn_no");
								// submitForm compares the checked button's text with "Yes" to send
								// true or false. Changing this label would make a Yes answer
								// submit as false.
								rBtnYes.setText("Yes");
								rBtnNo.setText("No");
								rBtnYes.setTextSize(20);
								rBtnNo.setTextSize(20);

								radioGroup.addView(rBtnYes);
								radioGroup.addView(rBtnNo);

								radioGroup.setOrientation(RadioGroup.HORIZONTAL);
								// The group, not its buttons, carries the field id, so submitForm
								// receives a RadioGroup and reads its checked button from there.
								radioGroup.setTag(activityFormFieldData.id);
								LinearLayout.LayoutParams checkbox_radiobtn_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0); //controls radio group size
								checkbox_radiobtn_layoutParams.setMargins(15, 15, 15, 15); //controls radio group position
								checkbox_radiobtn_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								radioGroup.setLayoutParams(checkbox_radiobtn_layoutParams);
								radioGroup.setScaleX((float) 1.2);
								radioGroup.setScaleY((float) 1.2);
								horizontalLayout.addView(activityFormFieldData.tvPrompt);
								horizontalLayout.addView(radioGroup);
								activityFormFieldData.vData = radioGroup;
								break;
							case 5:
								// The deny button has no prompt label; its own text is the prompt.
								// createDenyDialog wires the confirmation dialog, and submitForm
								// only reports this field when the user has been denied.
								LinearLayout buttonLayout = new LinearLayout(getContext());
								buttonLayout.setOrientation(LinearLayout.VERTICAL);
								buttonLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

								LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
								buttonLayout.setLayoutParams(buttonLayoutParams);

								Button button = new Button(getContext());
								button.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
								button.setId(activityFormFieldData.id);
								button.setTag(activityFormFieldData.id);
								button.setText(activityFormFieldData.prompt);
								button.setTextColor(ContextCompat.getColor(getContext(), R.color.Red));

								LinearLayout.LayoutParams button_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
								button_layoutParams.setMargins(5, 15, 5, 15);
								button_layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
								button.setLayoutParams(button_layoutParams);
								button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button));
								button.setTextSize(20);
								buttonLayout.addView(button);
								horizontalLayout.addView(buttonLayout);
								createDenyDialog(button);
								activityFormFieldData.vData = button;
								break;
							// A label-only field has no tagged view, so submitForm finds nothing
							// for it and records the value "Viewed".
							case 6:
								activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);
								activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);
								LinearLayout.LayoutParams textview_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1); //Controls size of Elements
								textview_layoutParams.gravity = Gravity.CENTER_VERTICAL;
								textview_layoutParams.setMargins(5, 15, 7, 15); //controls the position of elements
								activityFormFieldData.tvPrompt.setLayoutParams(textview_layoutParams);
								activityFormFieldData.tvPrompt.setTextSize(20);
								horizontalLayout.addView(activityFormFieldData.tvPrompt);
								break;
						}

						// Every row is followed by a 2-pixel black divider, so formLinearLayout's
						// children alternate between rows and dividers.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						layoutParams.setMargins(0, 5, 0, 5);
						horizontalLayout.setPadding(10, 5, 10, 5);
						horizontalLayout.setLayoutParams(layoutParams);
						formLinearLayout.addView(horizontalLayout);

						View view_EditText = new View(getContext());
						LinearLayout.LayoutParams params_editText = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
						view_EditText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
						view_EditText.setLayoutParams(params_editText);
						formLinearLayout.addView(view_EditText);
					}
				}
			}
			// Runs only after every row exists, so the last EditText on the form can be found.
			setEditTextImeOptionDone();
		}

		return view;
	}

	/**
	 * Scans only the direct children of each row, in order. The last EditText found is set to
	 * DONE; earlier ones keep NEXT. The divider Views are not LinearLayouts and are skipped.
	 */
	private void setEditTextImeOptionDone() { //set the ImeOption of last EditText to IME_ACTION_DONE
		ArrayList<EditText> lstEditText = new ArrayList<>();
		int linearLayoutChildCount = formLinearLayout.getChildCount();

		for (int i = 0; i < linearLayoutChildCount; i++) {
			View view = formLinearLayout.getChildAt(i);

			if (view instanceof LinearLayout) {
				LinearLayout linearLayout = (LinearLayout) view;

				int childCount = linearLayout.getChildCount();

				for (int j = 0; j < childCount; j++) {
					View childView = linearLayout.getChildAt(j);

					if (childView instanceof EditText)
						lstEditText.add((EditText) childView);
				}

			}
		}

		if (!lstEditText.isEmpty()) {
			EditText editText = lstEditText.get(lstEditText.size() - 1);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The cast requires the host activity to be a BaseActivity.
		if(isVisible()) {
			((BaseActivity) getActivity()).showBackButton(true);
		}

		// One receiver instance is kept and reused across resume/pause cycles.
		if(broadcastBluetoothReceiver == null)
			broadcastBluetoothReceiver = new cBroadcastBluetoothReceiver();

		IntentFilter bluetoothIntentFilters = new IntentFilter();
		bluetoothIntentFilters.addAction("com.melbevio.keylink.action.health_device_data");
		bluetoothIntentFilters.addAction("com.melbevio.keylink.action.comper_connected");
		bluetoothIntentFilters.addAction("com.melbevio.keylink.action.comper_disconnected");

		// Registered on every resume and undone in onPause, so registrations stay paired.
		getActivity().registerReceiver(broadcastBluetoothReceiver, bluetoothIntentFilters);

		// The receiver is registered first, so it is already listening when these two broadcasts
		// go out.
		Intent intent_connect_ble_health_device_action = new Intent("com.melbevio.xpressentry.action.connect_ble_health_devices");
		getActivity().sendBroadcast(intent_connect_ble_health_device_action);

		Intent ble_action_get_health_state = new Intent("com.melbevio.xpressentry.action.ble_health_state");
		getActivity().sendBroadcast(ble_action_get_health_state);

	}

	@Override
	public void onPause() {
		super.onPause();

		// The receiver exists once onResume has run. Unregistering here pairs with that
		// registration.
		if(broadcastBluetoothReceiver != null)
			getActivity().unregisterReceiver(broadcastBluetoothReceiver);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// On this screen the counter item is hidden, while submit and the bluetooth icon are
		// shown.
		MenuItem counter = menu.findItem(R.id.menu_item_counter);
		if (counter != null)
			counter.setVisible(false);
		MenuItem submit = menu.findItem(R.id.menu_item_submit);
		if (submit != null)
			submit.setVisible(true);
		MenuItem sync = menu.findItem(R.id.menu_item_bluetooth);

		if (sync != null) {
			sync.setVisible(true);
			// The bluetooth item's action view must be a FrameLayout holding imgBluetoothIcon.
			// Keeping the icon in a field lets the receiver change its image later.
			FrameLayout actionView = (FrameLayout) sync.getActionView();
			imgBluetoothIcon = actionView.findViewById(R.id.imgBluetoothIcon);
			imgBluetoothIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent_connect_ble_health_device_action = new Intent("com.melbevio.xpressentry.action.connect_ble_health_devices");
					FormFieldFragment.this.getActivity().sendBroadcast(intent_connect_ble_health_device_action);
				}
			});

			// Long-press setup is offered only when the preference is on and
			// CheckBLEKeylinkMinVersion does not return -1. Returns of 1 and 2 pick between two
			// activity class names in the keylink package.
			if (prefs.getBoolean("enable_external_devices_setup", false) && XPressEntry.CheckBLEKeylinkMinVersion(getActivity()) != -1) {
				imgBluetoothIcon.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent();

						if (XPressEntry.CheckBLEKeylinkMinVersion(getActivity()) == 1)
							intent.setComponent(new ComponentName("com.melbevio.keylink", "com.melbevio.keylink.externaldevices.ExternalDevicesActivity"));
						else if (XPressEntry.CheckBLEKeylinkMinVersion(getActivity()) == 2)

							intent.setComponent(new ComponentName("com.melbevio.keylink", "com.melbevio.keylink.ui.activities.ExternalDevicesActivity"));
						startActivity(intent);
						return true;
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int itemId = item.getItemId();
		// Submit runs the normal path with range checks on. Tapping the bluetooth item asks again
		// for device connection.
		if (itemId == R.id.menu_item_submit) {
			submitForm(false);
			return true;
		} else if (itemId == R.id.menu_item_bluetooth) {
			Intent intent_connect_ble_health_device_action = new Intent("com.melbevio.xpressentry.action.connect_ble_health_devices");
			getActivity().sendBroadcast(intent_connect_ble_health_device_action);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Walks lstActivityFormFieldData in cursor order and encodes each field as
	 * "id=<id>+value=<v>;". For example, checkbox 12 ticked and text field 7 holding "abc" give
	 * "id=12+value=true;id=7+value=abc;". With is_deny true, range checks are skipped.
	 */
	public void submitForm(boolean is_deny) {
		View view = getView();

		if (view != null)
			hideKeyboard(view);

		StringBuilder formData = new StringBuilder();
		ArrayList<String> lstInvalidData = new ArrayList<>();
		String input_value;

		for (ActivityFormFieldData activityFormFieldData : lstActivityFormFieldData) {
			// Finds the input by its Integer tag. Label-only fields and unknown types give null
			// here.
			View v = formLinearLayout.findViewWithTag(activityFormFieldData.id);

			if (v != null) {
				if (v instanceof CheckBox) {
					CheckBox checkBox = (CheckBox) v;
					formData.append("id=").append(activityFormFieldData.id).append("+value=").append(checkBox.isChecked()).append(";");
				} else if (v instanceof EditText) {
					EditText editText = (EditText) v;
					input_value = editText.getText().toString();

					// An empty required text or number field stops the whole submit with a toast.
					// Nothing is queued and the partial data is discarded.
					if (activityFormFieldData.required && input_value.equals("")) {
						Toast.makeText(getContext(), "A Field Cannot be Empty", Toast.LENGTH_LONG).show();
						return;
					}

					formData.append("id=").append(activityFormFieldData.id).append("+value=").append(input_value).append(";");

					// Each out-of-range field adds its name to a list. The fields are still
					// recorded with their values.
					if (!is_deny) { //check if value is in range
						String invalid = checkInputValue(activityFormFieldData, input_value);
						if (!TextUtils.isEmpty(invalid))
							lstInvalidData.add(invalid);
					}
				} else if (v instanceof RadioGroup) {
					formData.append("id=").append(activityFormFieldData.id).append("+value=");
					RadioGroup radioGroup = (RadioGroup) v;
					int radioButtonId = radioGroup.getCheckedRadioButtonId();
					// A required yes/no field with nothing selected also stops the submit with a
					// toast.
					if (activityFormFieldData.required) {
						if (radioButtonId == -1) {
							Toast.makeText(getContext(), "A Field be Empty", Toast.LENGTH_LONG).show();
							return;
						}
					}

					// An optional yes/no field left unanswered is sent with an empty value,
					// "id=N+value=;".
					String data = ";"; //default value

					if (radioButtonId != -1)
						data = (((RadioButton) radioGroup.findViewById(radioButtonId)).getText().toString().equals("Yes")) ? "true;" : "false;";

					formData.append(data);
				} else if (v instanceof Button) {
					// The deny button adds "True" only when uao is already denied, which the deny
					// dialog ensures before calling here. Otherwise the button adds nothing.
					if (uao != null && !uao.isAllowed())
						formData.append("id=").append(activityFormFieldData.id).append("+value=True;");
				}
			} else {
				// This is reached for fields with no tagged input, namely label-only rows and
				// unknown types.
				formData.append("id=").append(activityFormFieldData.id).append("+value=Viewed;");
			}
		}

		// Out-of-range values mark the user as denied with a message such as "Temp out of range".
		// The request is still queued below, carrying that status.
		if(!lstInvalidData.isEmpty()) {
			String denyErrorMessage = getDenyErrorMessage(lstInvalidData);
			denyUserAccess(denyErrorMessage);
		}

		// Queues the request whether or not uao was denied just above.
		sentRequest(uao, formData.toString());

		// The result screen is shown only when the host is an EntryExitVerifyActivity.
		if(getActivity() instanceof EntryExitVerifyActivity)
			((EntryExitVerifyActivity) getActivity()).showFormFieldUserResult(uao);
	}

	/**
	 * Joins field names in natural English: ["A"] gives "A out of range", ["A","B"] gives "A and B
	 * out of range", and ["A","B","C"] gives "A, B and C out of range". Callers must pass a
	 * non-empty list, because an empty list reaches subList(0, -1), which throws.
	 */
	private String getDenyErrorMessage(ArrayList<String> lstInvalidData){
		String errorMessage = "";
		if (lstInvalidData.size() == 1) { //if only 1, no comma
			errorMessage = lstInvalidData.get(0);
		} else if (lstInvalidData.size() == 2) {//if only two
			errorMessage = String.join(" and ", lstInvalidData);
		} else { //if three or more use comma
			List<String> subList = lstInvalidData.subList(0, lstInvalidData.size() - 1);
			errorMessage = String.join(", ", subList);
			errorMessage += " and " + lstInvalidData.get(lstInvalidData.size() - 1); //append last element
		}

		return errorMessage + " out of range";
	}

	/**
	 * Wires the type-5 button to a yes/no confirmation dialog. "No" only closes the dialog.
	 */
	private void createDenyDialog(Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
				alertDialog.setTitle(getString(R.string.deny));
				alertDialog.setMessage(getString(R.string.submit_info_with_deny_status_are_you_sure));
				alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Denying first matters. submitForm's Button branch needs uao not allowed
						// in order to append "True", and the request then carries this message.
						// Passing true keeps range checks from replacing the message.
						denyUserAccess("Deny On Form Submit");
						submitForm(true);
					}
				});
				alertDialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert_dialog = alertDialog.create();
				alert_dialog.show();
			}
		});
	}

	/**
	 * Updates the message, the allow flag and the result text together. With a null uao it does
	 * nothing.
	 */
	public void denyUserAccess(String message_content) {
		if (uao != null) {
			uao.setMessageContent(message_content);
			uao.setBAllow(false);
			uao.setActivityResultText(message_content);
		}
	}

	/**
	 * Queues the request with empty form data and skips all validation. Only the result text
	 * changes; the allow flag is left as it is.
	 */
	public void enqueueRequestWithoutFormData() {
		View view = getView();
		if (view != null)
			hideKeyboard(view);

		if (uao != null) {
			uao.setActivityResultText("Allowed Without Form Submission");
			sentRequest(uao, "");
		}

		if(getActivity() instanceof EntryExitVerifyActivity)
			((EntryExitVerifyActivity) getActivity()).showFormFieldUserResult(uao);
	}

	private void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * When the form has exactly one field, a non-empty reading fills it only if that field
	 * supports the device and is a number type, and then the form is submitted automatically. In
	 * every other single-field case the reading is ignored.
	 */
	private void insertBluetoothTemp(String temperature, String units) {
		if (lstActivityFormFieldData.size() > 0) {
			if (lstActivityFormFieldData.size() == 1) {
				ActivityFormFieldData activityFormFieldData = lstActivityFormFieldData.get(0);

				if (activityFormFieldData.supportBTDevice && !TextUtils.isEmpty(temperature)) {
					// A Button is also a TextView, which is why the fieldType check is needed to
					// keep readings out of the deny button.
					if (activityFormFieldData.vData instanceof TextView) {
						if (activityFormFieldData.fieldType == 3 || activityFormFieldData.fieldType == 2) {
							((TextView) activityFormFieldData.vData).setText(temperature);
							//submit form automatically
							submitForm(false);
							return; //return since one field only in this case
						}
					}
				}
				return; //single field form: nothing else to fill
			}

			// With several fields, the list is walked in order. Checkbox and yes/no fields are set
			// from the reading, and the first device-enabled text or number field receives it,
			// after which later fields are left alone. The form is not submitted automatically
			// here.
			for (ActivityFormFieldData activityFormFieldData : lstActivityFormFieldData) {
				if(activityFormFieldData.supportBTDevice) {
					if (activityFormFieldData.vData instanceof TextView
							&& (activityFormFieldData.fieldType == 3 || activityFormFieldData.fieldType == 2 || activityFormFieldData.fieldType == 1)) {
						((TextView) activityFormFieldData.vData).setText(temperature);
						return;
					}

					// Here both the reading and validationSuccessValue must parse as doubles,
					// because Double.parseDouble throws otherwise. Yes is checked when the rule
					// holds and No otherwise, with rules 1 =, 2 >, 3 >=, 4 <, 5 <= and 6 range.
					// For example, rule 4 with value "38" and a reading of "37.2" checks Yes.
					if (activityFormFieldData.fieldType == 4) { //case of Radio Button
						double tempValue = Double.parseDouble(temperature);
						// vData is the RadioGroup, so this search looks only among that field's
						// own buttons.
						RadioButton radioButton_Yes = activityFormFieldData.vData.findViewWithTag("rbtn_yes");
						RadioButton radioButton_No = activityFormFieldData.vData.findViewWithTag("rbtn_no");

						if (radioButton_Yes != null && radioButton_No != null) {
							switch (activityFormFieldData.validationType) {
								case 1: //=
									if (tempValue == Double.parseDouble(activityFormFieldData.validationSuccessValue))
										radioButton_Yes.setChecked(true);
									else
										radioButton_No.setChecked(true);
									break;

								case 2: //>
									if (tempValue > Double.parseDouble(activityFormFieldData.validationSuccessValue))
										radioButton_Yes.setChecked(true);
									else
										radioButton_No.setChecked(true);
									break;

								case 3: //>=
									if (tempValue >= Double.parseDouble(activityFormFieldData.validationSuccessValue))
										radioButton_Yes.setChecked(true);
									else
										radioButton_No.setChecked(true);
									break;

								case 4: //<
									if (tempValue < Double.parseDouble(activityFormFieldData.validationSuccessValue))
										radioButton_Yes.setChecked(true);
									else
										radioButton_No.setChecked(true);
									break;

								case 5://<=
									if (tempValue <= Double.parseDouble(activityFormFieldData.validationSuccessValue))
										radioButton_Yes.setChecked(true);
									else
										radioButton_No.setChecked(true);
									break;
								case 6: //Range
									// The range value is "high low", split on one space. For "38
									// 35", a reading of 36.5 checks Yes and 38.4 checks No. Any
									// other token count, or an unknown rule, leaves both buttons
									// unchanged.
									String[] range = activityFormFieldData.validationSuccessValue.split(" ");

									if (range.length == 2) {
										double high = Double.parseDouble(range[0]);
										double low = Double.parseDouble(range[1]);

										if (tempValue >= low && tempValue <= high)
											radioButton_Yes.setChecked(true);
										else
											radioButton_No.setChecked(true);
									}
									break;
							}
						}
					} else if (activityFormFieldData.fieldType == 0) { //case of Checkbox
						// The checkbox is set to the result of the rule, so a failing reading
						// unticks a box the user ticked by hand. The same "high low" range format
						// applies.
						double tempValue = Double.parseDouble(temperature);

						switch (activityFormFieldData.validationType) {
							case 1: //=
								double equalsTo = Double.parseDouble(activityFormFieldData.validationSuccessValue);
								((CheckBox) activityFormFieldData.vData).setChecked(tempValue == equalsTo);
								break;

							case 2: //>
								double greaterThan = Double.parseDouble(activityFormFieldData.validationSuccessValue);
								((CheckBox) activityFormFieldData.vData).setChecked(tempValue > greaterThan);
								break;

							case 3: //>=
								double moreThanOrEquals = Double.parseDouble(activityFormFieldData.validationSuccessValue);
								((CheckBox) activityFormFieldData.vData).setChecked(tempValue >= moreThanOrEquals);
								break;

							case 4: //<
								double lessThan = Double.parseDouble(activityFormFieldData.validationSuccessValue);
								((CheckBox) activityFormFieldData.vData).setChecked(tempValue < lessThan);
								break;

							case 5://<=
								double lessThanOrEquals = Double.parseDouble(activityFormFieldData.validationSuccessValue);
								((CheckBox) activityFormFieldData.vData).setChecked(tempValue <= lessThanOrEquals);
								break;
							case 6: //Range
								String[] range = activityFormFieldData.validationSuccessValue.split(" ");
								if (range.length == 2) {
									double high = Double.parseDouble(range[0]);
									double low = Double.parseDouble(range[1]);

									((CheckBox) activityFormFieldData.vData).setChecked(tempValue >= low && tempValue <= high);
								}
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Handles three actions: a health reading fills the form, and connect or disconnect messages
	 * swap the bluetooth icon image.
	 */
	private class cBroadcastBluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null) {
				if (intent.getAction().equals("com.melbevio.keylink.action.health_device_data")) {
					String temperature = intent.getStringExtra("temperature");
					String units = intent.getStringExtra("units");

					insertBluetoothTemp(temperature, units);
				}
				else if (intent.getAction().equals("com.melbevio.keylink.action.comper_connected")) {
					// The icon is null until onPrepareOptionsMenu has run, so icon updates
					// arriving earlier are dropped.
					if (imgBluetoothIcon != null)
						imgBluetoothIcon.setImageResource(R.drawable.ic_baseline_bluetooth_connected_48);
				}
				else if (intent.getAction().equals("com.melbevio.keylink.action.comper_disconnected")) {
					if (imgBluetoothIcon != null)
						imgBluetoothIcon.setImageResource(R.drawable.ic_baseline_bluetooth_disabled_48);
				}
			}
		}
	}

	/**
	 * Copies the identity, door, reader, badge, mode, message and scan details from uao into a
	 * ServerRequest. It then adds the encoded form data and queues the request through syncClass.
	 */
	private void sentRequest(UserActivityObject uao, String activityFormData) {
		ServerRequest sr = new ServerRequest();
		sr.setRequestName(uao.getRequestName());

		sr.setUserId(uao.getUserID());
		sr.setDoorID(uao.getDoorID());
		sr.setReaderID(uao.getReaderID());
		sr.setBadgeNo(uao.getBadgeNo());
		sr.setMode(uao.getiMode());
		sr.setMessageContent(uao.getMessageContent());
		sr.setRawBadgeData(uao.getRawScan());
		sr.setSearch(uao.getSearched());

		sr.setHostName(uao.getHostName());

		sr.setActivityFormData(activityFormData);

		syncClass.enqueueRequest(sr);
	}

	/**
	 * Returns the field's name when a number field fails its rule, and "" otherwise. Empty input,
	 * non-number types and unknown rules all pass. Input that cannot be parsed counts as failing.
	 * validationSuccessValue must parse as a double, or as two space-separated doubles for range,
	 * because those parses are not guarded.
	 */
	private String checkInputValue(ActivityFormFieldData activityFormFieldData, String input_value) {
		if (!TextUtils.isEmpty(input_value)) {
			if (activityFormFieldData.vData instanceof TextView) {
				if ((activityFormFieldData.fieldType == 3 || activityFormFieldData.fieldType == 2)) {
					double value;
					try {
						value = Double.parseDouble(input_value);
					} catch (NumberFormatException e) {
						return activityFormFieldData.name;
					}

					switch (activityFormFieldData.validationType) {
						// Each case returns the name when the success condition does not hold. For
						// example, with rule 2 (>) and success value "35", an input of "34"
						// satisfies 34 <= 35, so the field is reported.
						case 1: //=
							if (value != Double.parseDouble(activityFormFieldData.validationSuccessValue))
								return activityFormFieldData.name;
							break;

						case 2: //>
							if (value <= Double.parseDouble(activityFormFieldData.validationSuccessValue))
								return activityFormFieldData.name;
							break;

						case 3: //>=
							if (value < Double.parseDouble(activityFormFieldData.validationSuccessValue))
								return activityFormFieldData.name;
							break;

						case 4: //<
							if (value >= Double.parseDouble(activityFormFieldData.validationSuccessValue))
								return activityFormFieldData.name;
							break;

						case 5://<=
							if (value > Double.parseDouble(activityFormFieldData.validationSuccessValue))
								return activityFormFieldData.name;
							break;
						case 6: //Range
							// The range is "high low": "38 35" passes values from 35 to 38
							// inclusive. A value that does not split into exactly two parts skips
							// the check and passes.
							String[] range = activityFormFieldData.validationSuccessValue.split(" ");
							if (range.length == 2) {
								double high = Double.parseDouble(range[0]);
								double low = Double.parseDouble(range[1]);

								if (!(value >= low && value <= high))
									return activityFormFieldData.name;
							}
							break;
					}
				}
			}
		}

		return "";
	}

	/**
	 * Shows the user's picture at a larger size in a plain dialog, loaded through the image
	 * helper's resized display.
	 */
	public void enlargeImage(String imageLocation, String gender) {
		final Dialog builder = new Dialog(getContext());
		builder.setContentView(R.layout.dialog_image_preview);
		ImageView imageView = builder.findViewById(R.id.dialog_imageview);

		XPEUserImageDisplayHelper.getInstance(getContext()).displayResizedUserImage(gender, imageLocation, imageView, 1000);
		builder.show();
	}
}
