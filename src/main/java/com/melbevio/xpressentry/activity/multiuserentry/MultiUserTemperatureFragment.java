/*
 * Shows one user's name and photo above a form that is built at run time from the form field IDs
 * stored in shared preferences and loaded from the local activity_form_fields table. Each field
 * row gets an input widget chosen by its type: checkbox, text, integer, decimal, yes/no radio,
 * deny button or plain title. On submit, or when a deny is confirmed, the inputs are joined into
 * an "id=N+value=V;" string, and temperature fields are checked against their validation rule. The
 * outcome is written onto the shared MultiUserItem, which is handed back to the target fragment
 * through onActivityResult before this fragment pops itself off the back stack. Bluetooth readings
 * can fill fields through insertBluetoothTemp, which may submit on its own when the form has a
 * single field.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.ActivityFormFieldData;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.XPEUserImageDisplayHelper;

import java.util.ArrayList;

/**
 * The caller is expected to create this fragment through newInstance and to set a target fragment,
 * because setFormFiledResult delivers its result with getTargetFragment().onActivityResult.
 */
public class MultiUserTemperatureFragment extends Fragment {

	public static final String TAG = "MultiUserTemperatureFragment";
	/**
	 * Read from the arguments in onViewCreated, then changed in place by checkTemperature,
	 * denyUserAccess, setAccessGranted and setFormFiledResult before it is sent back.
	 */
	MultiUserItem multiUserItem;
	String temperatureUnit;
	/**
	 * Stays null until the first deny or grant, and each deny or grant replaces it. submitForm
	 * reads it to decide whether the deny button reports a value.
	 */
	private UserActivityObject genericMultiUserUAO = null;

	ImageView ivUser;

	TextView tvFirstName;

	TextView tvLastName;

	LinearLayout formLinearLayout;

	/**
	 * Filled in database cursor order by getFormFieldData. setFormFieldData then stores each
	 * field's prompt view and input view (tvPrompt, vData) on the entries, and submitForm and
	 * insertBluetoothTemp walk the list in this order.
	 */
	private ArrayList<ActivityFormFieldData> lstActivityFormFieldData =  new ArrayList<>();

	/**
	 * Android re-creates fragments through a public no-argument constructor, so state travels only
	 * through the arguments bundle.
	 */
	public MultiUserTemperatureFragment() {
	}

	public static MultiUserTemperatureFragment newInstance(MultiUserItem multiUserItem) {

		Bundle bundle = new Bundle();
		// onViewCreated reads the item back under this same "multiUserItem" key.
		bundle.putParcelable("multiUserItem", multiUserItem);

		MultiUserTemperatureFragment tempScreenThreeFrag = new MultiUserTemperatureFragment();
		tempScreenThreeFrag.setArguments(bundle);
		return tempScreenThreeFrag;
	}

	/**
	 * The host activity is cast to both BaseActivity and MultiUserEntryActivity, so this fragment
	 * only works inside an activity of both types. The done tick shown here is hidden again in
	 * onDetach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((BaseActivity) getActivity()).showBackButton(true);
		((MultiUserEntryActivity) getActivity()).showDoneTickForTemp(true);
		View view = inflater.inflate(R.layout.fragment_multi_user_temperature, container, false);
		ivUser = (ImageView) view.findViewById(R.id.ivUser);
		tvFirstName = (TextView) view.findViewById(R.id.tvFirstName);
		tvLastName = (TextView) view.findViewById(R.id.tvLastName);
		formLinearLayout = (LinearLayout) view.findViewById(R.id.formLinearLayout);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The item is read before getFormFieldData runs, because number fields with a validation
		// type are prefilled from multiUserItem.getTemperature().
		Bundle bundle = getArguments();
		if (bundle != null) {
			multiUserItem = bundle.getParcelable("multiUserItem");
			if (multiUserItem != null) {
				UserActivityObject userActivityObject = multiUserItem.getUserActivityObject();
				if (userActivityObject != null) {
					tvFirstName.setText(userActivityObject.getFirstName());
					tvLastName.setText(userActivityObject.getLastName());
					XPEUserImageDisplayHelper.getInstance(getActivity()).displayUserImage(userActivityObject.getGender(), multiUserItem.getImage(),ivUser);
				}
			}
		}
		getFormFieldData();
	}

	/**
	 * get activity form field data from local db
	 */
	private void getFormFieldData() {
		// The preference "form_fields_displayed" holds field IDs joined by ";", for example
		// "3;7;12". An empty string means no form is shown.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		//set screen title as form field title
		getActivity().setTitle(XPressEntry.getInstance().getFormFieldTitle());
		String replaceedString;
		String[] tempArray = null;
		String formFieldsDisplayedItems = settings.getString("form_fields_displayed", "");
		if (!formFieldsDisplayedItems.equals("")) {
			tempArray = formFieldsDisplayedItems.split(";");
			StringBuilder stringBuilder = new StringBuilder();
			// A value made only of separators, such as ";", splits into an empty array. This check
			// keeps the code from stripping four characters off an empty builder.
			if (tempArray.length > 0) {
				// One "ID = ? OR " placeholder is added for each ID, so the three IDs of "3;7;12"
				// give three placeholders, and the same array is then passed as the bound
				// arguments.
				for (String item : tempArray) {
					stringBuilder.append("ID = ? OR ");
				}
				// Dropping the last four characters removes the trailing " OR ", which turns "ID =
				// ? OR ID = ? OR " into "ID = ? OR ID = ?". The group is then wrapped in
				// parentheses so that the deleted_at filter applies to every alternative.
				replaceedString = stringBuilder.subSequence(0, stringBuilder.length() - 4).toString();
				replaceedString = "(" + replaceedString + ") AND deleted_at IS NULL";
				String queryString = "SELECT * FROM activity_form_fields WHERE " + replaceedString;
				// try-with-resources closes the cursor. Any exception is printed and swallowed,
				// which leaves the list holding only the rows read before the failure.
				try (Cursor cursor = DatabaseSingleton.get().getCoreDB().rawQuery(queryString, tempArray)) {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							ActivityFormFieldData activityFormFieldData = new ActivityFormFieldData();
							activityFormFieldData.id = cursor.getInt((cursor.getColumnIndex("id")));
							activityFormFieldData.name = cursor.getString((cursor.getColumnIndex("name")));
							activityFormFieldData.prompt = cursor.getString((cursor.getColumnIndex("prompt")));
							activityFormFieldData.fieldType = cursor.getInt((cursor.getColumnIndex("input_field_type")));
							// The integer flags count as true for any nonzero value.
							activityFormFieldData.required = (cursor.getInt((cursor.getColumnIndex("is_required"))) != 0) ? true : false;
							activityFormFieldData.supportBTDevice =
									(cursor.getInt((cursor.getColumnIndex("support_bt_device"))) != 0) ? true : false;
							activityFormFieldData.validationType = cursor.getInt((cursor.getColumnIndex("validation_type")));
							activityFormFieldData.validationSuccessValue = cursor.getString((cursor.getColumnIndex("validation_success_value")));
							lstActivityFormFieldData.add(activityFormFieldData);
							cursor.moveToNext();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Views are built only when at least one row matched. The preference array is passed along
		// so the rows appear in the stored order rather than in cursor order.
		if (lstActivityFormFieldData.size() > 0 && tempArray != null) {
			setFormFieldData(tempArray);
		}
	}

	/**
	 * add activity form fields to screen
	 * @param formFields String array of form fields stored in shared preferences
	 */
	private void setFormFieldData(String[] formFields) {
		// A red " *" marker is appended after the prompt of each required field.
		SpannableString ss = new SpannableString(" *");
		ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The outer loop runs in preference order and the inner loop matches on ID. If an ID
		// appears twice in the preference, its row is added twice, and tvPrompt and vData end up
		// pointing at the later copy.
		for (String formField : formFields) {
			for (ActivityFormFieldData activityFormFieldData : lstActivityFormFieldData) {
				if (formField.equals(String.valueOf(activityFormFieldData.id))) {
					// Each matched field gets its own horizontal row. Within it, the prompt and
					// the input both use weight 1, so they split the width.
					LinearLayout rl = new LinearLayout(getContext());
					activityFormFieldData.tvPrompt = new TextView(getContext());
					CheckBox checkBox = null;
					EditText editText = null;
					RadioGroup radioGroup = null;
					RadioButton yesRadioButton = null;
					RadioButton noRadioButton = null;
					switch (activityFormFieldData.fieldType) {
						case 0 :
							checkBox = new CheckBox(getContext());
							activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);
							activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);
							if (activityFormFieldData.required) activityFormFieldData.tvPrompt.append(ss);
							LinearLayout.LayoutParams params =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							params.gravity = Gravity.CENTER_VERTICAL;
							params.setMargins(5, 15, 7,15);
							activityFormFieldData.tvPrompt.setLayoutParams(params);
							activityFormFieldData.tvPrompt.setTextSize(20f);
							checkBox.setId(activityFormFieldData.id);
							// The field ID is set as a tag on the input and not on the prompt, so
							// submitForm's findViewWithTag(id) finds the input rather than its
							// label.
							checkBox.setTag(activityFormFieldData.id);
							LinearLayout.LayoutParams checkBoxLayoutParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							checkBoxLayoutParams.setMargins(5, 15, 5, 15);
							checkBoxLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
							checkBoxLayoutParams.gravity = Gravity.CENTER_VERTICAL;
							checkBox.setLayoutParams(checkBoxLayoutParams);
							// With the pivot at the top-left corner, the 1.5x scale grows the
							// checkbox right and down instead of around its centre.
							checkBox.setPivotX(0);
							checkBox.setPivotY(0);
							checkBox.setScaleX(1.5f);
							checkBox.setScaleY(1.5f);
							rl.addView(activityFormFieldData.tvPrompt);
							rl.addView(checkBox);
							activityFormFieldData.vData = checkBox;
							break;
						case 1 :
							editText = new EditText(getContext());
							// IME_ACTION_NEXT moves focus to the next field.
							// setEditTextImeOptionDone later switches the last EditText to Done.
							editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
							editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
							activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);
							activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);
							if (activityFormFieldData.required) activityFormFieldData.tvPrompt.append(ss);
							LinearLayout.LayoutParams strParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							strParams.gravity = Gravity.CENTER_VERTICAL;
							strParams.setMargins(5, 15, 7,15);
							activityFormFieldData.tvPrompt.setLayoutParams(strParams);
							activityFormFieldData.tvPrompt.setTextSize(20f);
							editText.setId(activityFormFieldData.id);
							editText.setTag(activityFormFieldData.id);
							editText.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.border));
							editText.setTextSize(20f);
							LinearLayout.LayoutParams layoutParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							layoutParams.gravity = Gravity.CENTER_VERTICAL;
							layoutParams.setMargins(5, 15, 5,15);
							editText.setPadding(5,5,5,5);
							editText.setLayoutParams(layoutParams);
							rl.addView(activityFormFieldData.tvPrompt);
							rl.addView(editText);
							activityFormFieldData.vData = editText;
							break;
						// Types 2 and 3 share the same setup. Type 2 accepts digits only, while
						// type 3 also accepts ".", for example "98.6".
						case 2 :
						case 3 :
							editText = new EditText(getContext());
							if (activityFormFieldData.fieldType == 2) {
								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
								editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							} else {
								editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
								editText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
							}
							editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
							// A field with a nonzero validationType counts as a temperature field.
							// It is prefilled with the item's stored temperature, and the cursor
							// is placed at the end of the text.
							if (isTemperatureItem(activityFormFieldData)) {
								editText.setText(multiUserItem.getTemperature());
								editText.setSelection(editText.getText().length());
							}
							// Unlike the other input types, the numeric prompt is given no view
							// ID.
							activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);
							if (activityFormFieldData.required) activityFormFieldData.tvPrompt.append(ss);
							LinearLayout.LayoutParams numParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							numParams.setMargins(5, 15, 7,15);
							numParams.gravity = Gravity.CENTER_VERTICAL;
							activityFormFieldData.tvPrompt.setLayoutParams(numParams);
							activityFormFieldData.tvPrompt.setTextSize(20f);
							editText.setId(activityFormFieldData.id);
							editText.setTag(activityFormFieldData.id);
							editText.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.border));
							editText.setMinimumWidth(70);
							editText.setTextSize(20f);
							LinearLayout.LayoutParams numberParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							numberParams.setMargins(5, 15, 5,15);
							editText.setPadding(5,5,5,5);
							editText.setLayoutParams(numberParams);
							rl.addView(activityFormFieldData.tvPrompt);
							rl.addView(editText);
							activityFormFieldData.vData = editText;
							break;
						case 4 :
							// Each radio button gets a generated ID so that
							// getCheckedRadioButtonId and findViewById in submitForm can resolve
							// the chosen button. The "rbtn_yes" and "rbtn_no" tags are looked up
							// by insertBluetoothTemp.
							radioGroup = new RadioGroup(getContext());
							yesRadioButton = new RadioButton(getContext());
							noRadioButton = new RadioButton(getContext());
							activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);
							activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);
							if (activityFormFieldData.required) activityFormFieldData.tvPrompt.append(ss);
							LinearLayout.LayoutParams boolParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							boolParams.setMargins(5, 15, 7,15);
							boolParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
							boolParams.gravity = Gravity.CENTER_VERTICAL;
							activityFormFieldData.tvPrompt.setLayoutParams(boolParams);
							activityFormFieldData.tvPrompt.setTextSize(20f);
							activityFormFieldData.tvPrompt.setGravity(Gravity.CENTER_VERTICAL);
							yesRadioButton.setId(View.generateViewId());
							noRadioButton.setId(View.generateViewId());
							yesRadioButton.setTag("rbtn_yes");
							noRadioButton.setTag("rbtn_no");
							yesRadioButton.setText("Yes");
							noRadioButton.setText("No");
							yesRadioButton.setTextSize(20f);
							noRadioButton.setTextSize(20f);
							yesRadioButton.setPivotX(0);
							yesRadioButton.setPivotY(0);
							noRadioButton.setPivotX(0);
							noRadioButton.setPivotY(0);
							yesRadioButton.setGravity(Gravity.CENTER_VERTICAL);
							noRadioButton.setGravity(Gravity.CENTER_VERTICAL);
							radioGroup.addView(yesRadioButton);
							radioGroup.addView(noRadioButton);
							radioGroup.setOrientation(LinearLayout.HORIZONTAL);
							radioGroup.setVerticalGravity(Gravity.CENTER_VERTICAL);
							// The group rather than a button carries the field ID tag, so
							// submitForm reads the selection from the group.
							radioGroup.setTag(activityFormFieldData.id);
							LinearLayout.LayoutParams radioLayoutParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							radioLayoutParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
							radioLayoutParams.setMargins(5, 15, 5,15);
							radioLayoutParams.gravity = Gravity.CENTER_VERTICAL;
							radioGroup.setLayoutParams(radioLayoutParams);
							radioGroup.setPivotX(0);
							radioGroup.setPivotY(0);
							radioGroup.setScaleX(1.2f);
							radioGroup.setScaleY(1.2f);
							rl.addView(activityFormFieldData.tvPrompt);
							rl.addView(radioGroup);
							activityFormFieldData.vData = radioGroup;
							break;
						// The deny field has no prompt label; its prompt becomes the button text.
						// The button sits in a vertical wrapper with weight 2, and
						// createDenyDialog attaches its click handling.
						case 5 :
							LinearLayout denyLayout = new LinearLayout(getContext());
							denyLayout.setOrientation(LinearLayout.VERTICAL);
							denyLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
							LinearLayout.LayoutParams denyLayoutParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
							denyLayout.setLayoutParams(denyLayoutParams);
							Button denyButton = new Button(getContext());
							denyButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
							denyButton.setId(activityFormFieldData.id);
							denyButton.setTag(activityFormFieldData.id);
							denyButton.setText(activityFormFieldData.prompt);
							denyButton.setTextColor(ContextCompat.getColor(getContext(), R.color.Red));
							LinearLayout.LayoutParams denyButtonParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							denyButtonParams.setMargins(5, 15, 5, 15);
							denyButtonParams.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
							denyButton.setLayoutParams(denyButtonParams);
							denyButton.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.button));
							denyButton.setTextSize(20f);
							denyLayout.addView(denyButton);
							rl.addView(denyLayout);
							createDenyDialog(denyButton);
							activityFormFieldData.vData = denyButton;
							break;
						// The title type gets only a prompt and no input or tag. submitForm
						// therefore finds nothing for it and reports "Viewed".
						case 6 :
							activityFormFieldData.tvPrompt.setId(activityFormFieldData.id);
							activityFormFieldData.tvPrompt.append(activityFormFieldData.prompt);
							LinearLayout.LayoutParams titleParams =
									new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
							titleParams.gravity = Gravity.CENTER_VERTICAL;
							titleParams.setMargins(5, 15, 7,15);
							activityFormFieldData.tvPrompt.setLayoutParams(titleParams);
							activityFormFieldData.tvPrompt.setTextSize(20f);
							rl.addView(activityFormFieldData.tvPrompt);
							break;
						default : break;
					}
					// Every matched field adds its row and then a black divider 2 px high, and
					// this also happens for an unknown type that leaves the row empty.
					LinearLayout.LayoutParams rlLayoutParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rlLayoutParams.setMargins(0, 15, 0, 15);
					rl.setPadding(10, 10, 10, 10);
					rl.setLayoutParams(rlLayoutParams);
					formLinearLayout.addView(rl);
					View line = new View(getContext());
					LinearLayout.LayoutParams lineParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
					line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
					line.setLayoutParams(lineParams);
					formLinearLayout.addView(line);
				}
			}
		}
		// This runs only after all rows exist, so the last EditText on screen can be found.
		setEditTextImeOptionDone();
	}

	/**
	 * On "Yes", denyUserAccess runs before submitForm(true). submitForm's Button branch only
	 * reports the deny once genericMultiUserUAO is marked as not allowed. "No" just dismisses the
	 * dialog.
	 */
	private void createDenyDialog(Button denyButton) {
		denyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle("Deny");
				builder.setMessage("Submit info with Deny status. Are you sure?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						denyUserAccess("Deny On Form Submit");
						submitForm(true);
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Marks a new generic object and the item's own UserActivityObject as not allowed, and gives
	 * both the same message text. The item's numeric status is not changed here; checkTemperature
	 * sets it separately. multiUserItem and its UserActivityObject must not be null.
	 */
	public void denyUserAccess(String accessMessage) {

		genericMultiUserUAO = new UserActivityObject(XPressEntry.g_Mode);
		genericMultiUserUAO.setMessageContent(accessMessage);
		genericMultiUserUAO.setBAllow(false);
		genericMultiUserUAO.setActivityResultText(accessMessage);
		multiUserItem.getUserActivityObject().setBAllow(false);
		multiUserItem.getUserActivityObject().setActivityResultText(accessMessage);
		multiUserItem.getUserActivityObject().setMessageContent(accessMessage);
	}

	/**
	 * submit form data via internal bundle
	 * to the target fragment's onActivityResult()
	 * @param isDeny is user denied access
	 */
	public void submitForm(boolean isDeny) {
		// The keyboard is hidden through the window token of the fragment's root view before any
		// toast or result.
		View currentFocusedView = getView();
		if (currentFocusedView != null) {
			hideKeyboard(currentFocusedView);
		}
		StringBuilder resultString = new StringBuilder();
		// The string is built in list order. For example, a checked box with ID 5 followed by a
		// decimal field with ID 7 holding 98.6 gives "id=5+value=true;id=7+value=98.6;".
		for (ActivityFormFieldData activityFormFieldData : lstActivityFormFieldData) {
			View vInputData = formLinearLayout.findViewWithTag(activityFormFieldData.id);
			if (vInputData != null) {
				// CheckBox is a subclass of Button, so this test has to come before the Button
				// branch, or checkboxes would be handled as the deny button.
				if (vInputData instanceof CheckBox) {
					resultString.append("id=" + activityFormFieldData.id + "+value="
											   + ((CheckBox) vInputData).isChecked() + ";");
				} else if (vInputData instanceof EditText) {
					String data = ((EditText) vInputData).getText().toString();
					// Only an exactly empty string counts as missing, so whitespace passes. The
					// early return sends no result, but any checkTemperature changes already made
					// for earlier fields stay on multiUserItem.
					if (activityFormFieldData.required && data.equals("")) {
						Toast.makeText(getContext(), "A Field Cannot be Empty", Toast.LENGTH_LONG).show();
						return;
					}
					resultString.append("id=" + activityFormFieldData.id + "+value=" + data + ";");
					// The check is skipped on a deny submit, because a passing reading would call
					// setAccessGranted and overwrite the deny just set.
					if (!isDeny) checkTemperature(activityFormFieldData, data);
				} else if (vInputData instanceof RadioGroup) {
					// The prefix is written before the required check. On an early return the
					// whole builder is discarded, so the half-written entry never leaves this
					// method.
					resultString.append("id=" + activityFormFieldData.id + "+value=");
					RadioGroup radioGroup = (RadioGroup) vInputData;
					int selectedId = radioGroup.getCheckedRadioButtonId();
					if (activityFormFieldData.required && selectedId == -1) {
						Toast.makeText(getContext(), "A Field be Empty", Toast.LENGTH_LONG).show();
						return;
					}
					if (selectedId != -1) {
						RadioButton selectedRadioButton = radioGroup.findViewById(selectedId);
						// The choice is recorded as "true;" or "false;" by comparing the button
						// text with "Yes". An unanswered optional field gives "id=N+value=;".
						resultString.append(
								(selectedRadioButton.getText().toString().equals("Yes")) ? "true;" : "false;");
					} else {
						resultString.append(";");
					}
				} else if (vInputData instanceof Button) {
					// The deny button reports "True" only on a deny submit after denyUserAccess
					// has run; otherwise it adds nothing.
					if (isDeny && genericMultiUserUAO != null && !genericMultiUserUAO.isAllowed()) {
						resultString.append("id=" + activityFormFieldData.id + "+value=True;");
					}
				}
			} else {
				// A field with no tagged view, such as the title type or an unknown type, is still
				// reported, with the value "Viewed".
				resultString.append("id=" + activityFormFieldData.id + "+value=Viewed;");
			}
		}
		String ssFormFieldValidationResult = resultString.toString();
		// Passing false sends the collected values without forcing an allowed status.
		setFormFiledResult(false, ssFormFieldValidationResult);
	}

	/**
	 * Any nonzero validationType counts, including values outside 1 to 6 that checkTemperature's
	 * switch does not handle.
	 */
	private boolean isTemperatureItem(ActivityFormFieldData activityFormFieldData) {
		boolean isTemperatureItem = false;
		if (activityFormFieldData.validationType != 0) {
			isTemperatureItem = true;
		}
		return isTemperatureItem;
	}

	/**
	 * Only the direct children of each row are scanned, which is where setFormFieldData places
	 * text and number inputs. The last EditText in screen order gets Done, and the others keep
	 * Next.
	 */
	private void setEditTextImeOptionDone() {
		ArrayList<EditText> editTextArrayList = new ArrayList<>();
		int parentChildCount = formLinearLayout.getChildCount();
		for (int i = 0; i < parentChildCount; i++) {
			View v = formLinearLayout.getChildAt(i);
			if (v instanceof LinearLayout) {
				LinearLayout ll = (LinearLayout) v;
				int childCount = ll.getChildCount();
				for (int j = 0; j < childCount; j++) {
					View vChild = ll.getChildAt(j);
					if (vChild instanceof EditText)
						editTextArrayList.add((EditText) vChild);
				}
			}
		}
		if (!editTextArrayList.isEmpty()) {
			int lastindex = editTextArrayList.size() - 1;
			editTextArrayList.get(lastindex).setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
	}

	/**
	 * hides Keyboard
	 * @param view view that has focus
	 */
	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
														  .getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!= null){
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}

	/**
	 * shows the back button
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isVisible()){
			((BaseActivity) getActivity()).showBackButton(true);
		}

	}

	/**
	 * The back button is hidden unless the arguments carry "isBack" set to true. The done tick
	 * shown in onCreateView is always hidden.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		Bundle bundle = getArguments();
		if (bundle == null || !bundle.getBoolean("isBack",false)) {
			((BaseActivity) getActivity()).showBackButton(false);
		}
		((MultiUserEntryActivity) getActivity()).showDoneTickForTemp(false);
	}

	/**
	 * When the flag is true, the user is allowed without the form. The temperature and unit are
	 * cleared, the status text records this, and access is granted. In both cases the item is
	 * marked as filled, with no health check or temperature still needed.
	 */
	public void setFormFiledResult(boolean setFormFiledResult, String formFiledResult) {
		View currentFocusedView = getView();
		if (currentFocusedView != null) {
			hideKeyboard(currentFocusedView);
		}
		multiUserItem.setHealthCheckNeeded(false);
		multiUserItem.setFormIsFilled(true);
		multiUserItem.setTemperatureNeeded(false);
		multiUserItem.setsFormFieldValidationResult(formFiledResult);
		if (setFormFiledResult) {
			multiUserItem.setTemperature("");
			multiUserItem.setTemperatureUnit("");
			multiUserItem.setTemperatureStatus("Allowed Without Form Submission");
			setAccessGranted();
		}
		Intent intent = new Intent(getContext(), MultiUserTemperatureFragment.class);
		Bundle result = new Bundle();
		// The target fragment receives the item under "multi_user_item", and whether the form was
		// bypassed under "form_validation_cancelled", inside the "result_bundle" extra.
		result.putBoolean("form_validation_cancelled", setFormFiledResult);
		result.putParcelable("multi_user_item", multiUserItem);
		intent.putExtra("result_bundle", result);
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		// The result is delivered synchronously before the pop, so the target sees the updated
		// item before this fragment leaves the back stack.
		getFragmentManager().popBackStack();
	}

	/**
	 * Mirrors denyUserAccess with an allowed state and the "ALLOW" text. It also sets the item
	 * status to 1, while the deny path in checkTemperature sets 2.
	 */
	private void setAccessGranted() {
		genericMultiUserUAO = new UserActivityObject(XPressEntry.g_Mode);
		genericMultiUserUAO.setMessageContent("ALLOW");
		genericMultiUserUAO.setBAllow(true);
		genericMultiUserUAO.setActivityResultText("ALLOW");
		multiUserItem.setStatus(1);
		multiUserItem.getUserActivityObject().setBAllow(true);
		multiUserItem.getUserActivityObject().setActivityResultText("ALLOW");
		multiUserItem.getUserActivityObject().setMessageContent("ALLOW");
	}

	/**
	 * set Bluetooth device temp to form if item has BT support
	 * @param formTempData data from the BT device
	 * @param tempUnit BT val unit
	 */
	public void insertBluetoothTemp(String formTempData, String tempUnit) {
		// With a single field, the reading is written only if that field supports a Bluetooth
		// device and is an integer or decimal field, and the form is then submitted at once.
		if (lstActivityFormFieldData.size() > 0) {
			if (lstActivityFormFieldData.size() == 1) {
				ActivityFormFieldData item = lstActivityFormFieldData.get(0);
				if (item.supportBTDevice && !TextUtils.isEmpty(formTempData)
						&& item.vData instanceof TextView && (item.fieldType == 3 || item.fieldType == 2)) {
					TextView etTemp = (TextView) item.vData;
					etTemp.setText(formTempData);
					// Passing false runs checkTemperature on the new value, so the allow or deny
					// decision is made immediately.
					submitForm(false);
				}
			} else {
				// With several fields, the loop stops at the first text, integer or decimal field,
				// writes the reading into it and returns without submitting. The supportBTDevice
				// flag is not consulted in this branch, and only radio or checkbox fields placed
				// before it get set.
				for (ActivityFormFieldData customerField : lstActivityFormFieldData) {
					if (customerField.vData instanceof TextView
								&& (customerField.fieldType == 3 || customerField.fieldType == 2 || customerField
								.fieldType == 1)) {
						TextView indTemp = (TextView) customerField.vData;
						indTemp.setText(formTempData);
						return;
					} else if (customerField.fieldType == 4) {
						// A non-numeric reading, or a non-numeric validationSuccessValue, throws
						// NumberFormatException to the caller, because nothing here catches it.
						double temp = Double.parseDouble(formTempData);
						RadioButton yesrdb = customerField.vData.findViewWithTag("rbtn_yes");
						RadioButton nordb = customerField.vData.findViewWithTag("rbtn_no");
						if (yesrdb != null && nordb != null) {
							// "Yes" is chosen when the reading meets the rule: type 1 is equal, 2
							// greater, 3 at least, 4 less and 5 at most. For example, type 5 with
							// "100.4" and a reading of 98.6 gives 98.6 <= 100.4, so Yes.
							switch (customerField.validationType) {
								case 1 :
									if (temp == Double.parseDouble(customerField.validationSuccessValue)) {
										yesrdb.setChecked(true);
									} else {
										nordb.setChecked(true);
									}
									break;
								case 2 :
									if (temp > Double.parseDouble(customerField.validationSuccessValue)) {
										yesrdb.setChecked(true);
									} else {
										nordb.setChecked(true);
									}
									break;
								case 3 :
									if (temp >= Double.parseDouble(customerField.validationSuccessValue)) {
										yesrdb.setChecked(true);
									} else {
										nordb.setChecked(true);
									}
									break;
								case 4 :
									if (temp < Double.parseDouble(customerField.validationSuccessValue)) {
										yesrdb.setChecked(true);
									} else {
										nordb.setChecked(true);
									}
									break;
								case 5 :
									if (temp <= Double.parseDouble(customerField.validationSuccessValue)) {
										yesrdb.setChecked(true);
									} else {
										nordb.setChecked(true);
									}
									break;
								case 6 :
									// The first token is used as the maximum and the second as the
									// minimum. With "100.4 95.0" and a reading of 98.6, the
									// reading falls between 95.0 and 100.4, so Yes. A value that
									// does not split into exactly two parts on single spaces
									// leaves both buttons unchanged.
									String[] rangeTemp = customerField.validationSuccessValue.split(" ");
									if (rangeTemp.length == 2) {
										double maxTemp = Double.parseDouble(rangeTemp[0]);
										double minTemp = Double.parseDouble(rangeTemp[1]);
										if (temp >= minTemp && temp <= maxTemp) {
											yesrdb.setChecked(true);
										} else {
											nordb.setChecked(true);
										}
									}
									break;
							}
						}
					} else if (customerField.fieldType == 0) {
						// Checkbox fields use the same comparisons as the radio case, with checked
						// meaning the rule holds. The cast relies on type 0 having built a
						// CheckBox.
						double temp = Double.parseDouble(formTempData);
						switch (customerField.validationType) {
							case 1 :
								double aDoubleCheck = Double.parseDouble(customerField.validationSuccessValue);
								((CheckBox) customerField.vData).setChecked(temp == aDoubleCheck);
								break;
							case 2 :
								double bDoubleCheck = Double.parseDouble(customerField.validationSuccessValue);
								((CheckBox) customerField.vData).setChecked(temp > bDoubleCheck);
								break;
							case 3 :
								double cDoubleCheck = Double.parseDouble(customerField.validationSuccessValue);
								((CheckBox) customerField.vData).setChecked(temp >= cDoubleCheck);
								break;
							case 4 :
								double dDoubleCheck = Double.parseDouble(customerField.validationSuccessValue);
								((CheckBox) customerField.vData).setChecked(temp < dDoubleCheck);
								break;
							case 5 :
								double eDoubleCheck = Double.parseDouble(customerField.validationSuccessValue);
								((CheckBox) customerField.vData).setChecked(temp <= eDoubleCheck);
								break;
							case 6 :
								String[] rangeTemp = customerField.validationSuccessValue.split(" ");
								if (rangeTemp.length == 2) {
									double maxTemp = Double.parseDouble(rangeTemp[0]);
									double minTemp = Double.parseDouble(rangeTemp[1]);
									((CheckBox) customerField.vData)
											.setChecked((temp >= minTemp && temp <= maxTemp));
								}
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only for a non-empty integer or decimal field with a validation type, and denies when
	 * the reading fails the same rule insertBluetoothTemp uses to pick "Yes". For example, type 5
	 * with "100.4" and a reading of 101.2 gives 101.2 > 100.4, so deny. submitForm calls this once
	 * per such field, so the last one checked decides the item's final status.
	 */
	private void checkTemperature(ActivityFormFieldData activityFormFieldData, String formTempData) {
		boolean accessState = true;
		if (!TextUtils.isEmpty(formTempData) && activityFormFieldData.vData instanceof TextView
					&& (activityFormFieldData.fieldType == 3 || activityFormFieldData.fieldType == 2)
					&& isTemperatureItem(activityFormFieldData)) {
			// Only types 2 and 3 reach here, but their key listeners still accept text such as "."
			// or "1.2.3", which cannot be parsed and is denied as a failed reading.
			double temp = Double.NaN;
			try {
				temp = Double.parseDouble(formTempData);
			} catch (NumberFormatException ex) {
				denyUserAccess("Deny: User Temp " + formTempData);
				accessState = false;
			}
			// accessState is only ever set to false, so once a parse failure has denied access,
			// the comparisons below cannot restore it.
			switch (activityFormFieldData.validationType) {
				case 1 :
					if (temp != Double.parseDouble(activityFormFieldData.validationSuccessValue)) {
						denyUserAccess("Deny: User Temp " + formTempData);
						accessState = false;
					}
					break;
				case 2 :
					if (temp <= Double.parseDouble(activityFormFieldData.validationSuccessValue)) {
						denyUserAccess("Deny: User Temp " + formTempData);
						accessState = false;
					}
					break;
				case 3 :
					if (temp < Double.parseDouble(activityFormFieldData.validationSuccessValue)) {
						denyUserAccess("Deny: User Temp " + formTempData);
						accessState = false;
					}
					break;
				case 4 :
					if (temp >= Double.parseDouble(activityFormFieldData.validationSuccessValue)) {
						denyUserAccess("Deny: User Temp " + formTempData);
						accessState = false;
					}
					break;
				case 5 :
					if (temp > Double.parseDouble(activityFormFieldData.validationSuccessValue)) {
						denyUserAccess("Deny: User Temp " + formTempData);
						accessState = false;
					}
					break;
				case 6 :
					// Same max-then-min order as insertBluetoothTemp. "100.4 95.0" allows readings
					// from 95.0 to 100.4 inclusive, and a badly split value skips the check, which
					// leaves access allowed.
					String[] rangeTemp = activityFormFieldData.validationSuccessValue.split(" ");
					if (rangeTemp.length == 2) {
						double maxTemp = Double.parseDouble(rangeTemp[0]);
						double minTemp = Double.parseDouble(rangeTemp[1]);
						if (!(temp >= minTemp && temp <= maxTemp)) {
							denyUserAccess("Deny: User Temp " + formTempData);
							accessState = false;
						}
					}
					break;
			}
			// The raw text entered is stored as the temperature, and the unit is always set to
			// "F".
			multiUserItem.setTemperature(formTempData);
			multiUserItem.setTemperatureUnit("F");
			// Allow sets status 1 through setAccessGranted, while deny keeps denyUserAccess's
			// messages and sets status 2.
			if (accessState) {
				multiUserItem.setTemperatureStatus("Allow");
				setAccessGranted();
			} else {
				multiUserItem.setTemperatureStatus("Deny");
				multiUserItem.setStatus(2);
			}
		}
	}
}
