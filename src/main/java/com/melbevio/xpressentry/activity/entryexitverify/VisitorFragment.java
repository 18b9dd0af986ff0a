/*
 * Collects a visitor's details in a form and turns them into a local user record and a queued
 * server ACCESS request. onCreateView binds the views, shows or hides the address block, pre-fills
 * fields from the fragment arguments and wires the expiry date picker. Those arguments carry
 * either a serialized MRZData under "mrz_data" or plain string keys. onViewCreated then loads the
 * company and access-group spinners from the core database. On submit, the form is checked for
 * required fields and badge uniqueness, rows go into users, badges and groups_users, and the watch
 * list and license checks decide ALLOW, WARN or DENY. The request is queued and the result is
 * handed to the host activity. The photo bytes and its temporary file URI, kept in the image
 * view's tag, are shared between setBitmapPhoto, submit and cleanup.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.enroll.CustomSpinnerAdapter;
import com.melbevio.xpressentry.classes.BaseObjectModel;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPEValidations;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import net.wellenix.components.android.multiscan.components.mrz.MRZData;

/**
 * Must run inside a BaseActivity, because the lifecycle methods cast to it. Submitting also casts
 * the host to EntryExitVerifyActivity to show the result.
 */
public class VisitorFragment extends Fragment {

    private static final String TAG = "VisitorFragment";
    private EditText etFirstName, etLastName, etLicenseNumber, etExpirationDate, etAddNewCompany,
            etBadge;
    private EditText etAddress1, etAddress2, etCity, etZip;
    private Spinner spCompany, spAccessGroup, spState;
    private ImageView ivPhoto;
    private ImageButton btnCropPhoto;
    LinearLayout llExtendedFields;
    /**
     * JPEG bytes of the visitor photo, filled by setBitmapPhoto. It stays null until a photo is
     * loaded, and then it is sent as base64 and attached to the result object.
     */
    private byte[] USER_IMAGE_BYTE_ARRAY = null;
    /**
     * Index 0 is a placeholder with id "-1", so a spinner position maps straight to an index in
     * this list.
     */
    private ArrayList<BaseObjectModel> listCompanies;
    /**
     * Has no placeholder, so the first group is preselected and a spinner position is the list
     * index.
     */
    ArrayList<BaseObjectModel> listAccessGroups;
    /**
     * Holds the fragment arguments, not saved state. It is set in onCreateView before the pre-fill
     * step reads it.
     */
    private Bundle _savedInstanceState = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((BaseActivity) getActivity()).showBackButton(true);
        // Null when the fragment was opened without arguments. In that case
        // setDataFromLicenseParsed skips all pre-filling.
        _savedInstanceState = getArguments();
        View view = inflater.inflate(R.layout.fragment_visitor, container, false);

        // Order matters here: the later steps use the fields bound by initViews.
        // setStateFromLicenseParsed also reads the state spinner adapter, which setExtendedFields
        // installs.
        initViews(view);
        setExtendedFields();
        setDataFromLicenseParsed();
        setDatePicker();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Spinner data is loaded here, after the view exists. submitVisitor indexes listCompanies
        // and listAccessGroups, so both must be filled before the Submit button is used.
        setDataFromDatabase();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BaseActivity) getActivity()).showBackButton(false);
        // Removes the photo file whose URI sits in the image view's tag. The tag is then cleared
        // so getImageUri returns null afterwards.
        deleteTempFile();
        ivPhoto.setTag(null);
    }

    private void initViews(View view) {
        etFirstName = (EditText) view.findViewById(R.id.etFirstName);
        etLastName = (EditText) view.findViewById(R.id.etLastName);
        etLicenseNumber = (EditText) view.findViewById(R.id.etLicenseNumber);
        etExpirationDate = (EditText) view.findViewById(R.id.etExpirationDate);
        etAddNewCompany = (EditText) view.findViewById(R.id.etAddNewCompany);
        etBadge = (EditText) view.findViewById(R.id.etBadge);
        spCompany = (Spinner) view.findViewById(R.id.spCompany);
        spAccessGroup = (Spinner) view.findViewById(R.id.spAccessGroup);

        etAddress1 = (EditText) view.findViewById(R.id.etAddress1);
        etAddress2 = (EditText) view.findViewById(R.id.etAddress2);
        etCity = (EditText) view.findViewById(R.id.etCity);
        spState = (Spinner) view.findViewById(R.id.spState);
        etZip = (EditText) view.findViewById(R.id.etZip);
        ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        btnCropPhoto = (ImageButton) view.findViewById(R.id.btnCropPhoto);
        llExtendedFields = (LinearLayout) view.findViewById(R.id.llExtendedFields);

        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmitVisitor);
        // The Submit button is the only path into submitVisitor.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVisitor();
            }
        });
    }

    /**
     * With extended fields on, the badge field's keyboard action becomes NEXT so focus moves on to
     * the address fields. With them off, badge is the last field and gets DONE.
     */
    private void setExtendedFields() {
        boolean isExtendedFieldsEnabled = XPressEntry.getInstance().isExtendedFieldsEnabled();
        if (isExtendedFieldsEnabled) {
            llExtendedFields.setVisibility(View.VISIBLE);
            spState.setAdapter(new CustomSpinnerAdapter(getActivity(), R.layout.row_spinner,
                    R.id.tv_spinner_row, Utils.getStatesArrayList(getActivity())));
            spState.setOnItemSelectedListener(spinnerSelectedListener);
            etBadge.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            llExtendedFields.setVisibility(View.GONE);
            etBadge.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    /**
     * Hides the keyboard after a state is picked, so a keyboard left open from a text field does
     * not stay over the form.
     */
    AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            hideSoftInput();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            hideSoftInput();
        }
    };

    /**
     * Two argument layouts are handled: an MRZData object under "mrz_data", or flat string keys
     * such as firstName, license and issueBy. Only the flat layout fills the expiration date and
     * address fields.
     */
    private void setDataFromLicenseParsed() {
        /*third party id scan parse*/
        if (getArguments() != null) {
            if (_savedInstanceState.containsKey("mrz_data")) {
                MRZData MRZ_data = (MRZData) _savedInstanceState.getSerializable("mrz_data");

                String license_number = "";
                String state_code = "";

                // Every parsed field is visited. The last field of each matching type wins, and
                // types not listed here are ignored.
                Collection<MRZData.MRZField> fields = MRZ_data.fields.values();
                for (MRZData.MRZField field : fields) {
                    if (field.type == MRZData.MRZFieldType.FirstName) {
                        etFirstName.setText(field.value);
                    } else if (field.type == MRZData.MRZFieldType.LastName) {
                        etLastName.setText(field.value);
                    } else if (field.type == MRZData.MRZFieldType.Exp) {
                    } else if (field.type == MRZData.MRZFieldType.IssuingState) {
                        state_code = field.value;
                    } else if (field.type == MRZData.MRZFieldType.DocumentNumber) {
                        license_number = field.value;
                        etLicenseNumber.setText(field.value);
                    }
                }

                // The badge is the issuing state followed by the document number. For example,
                // state "TX" and number "12345678" give "TX12345678". Either part stays empty when
                // its field is absent.
                String barcode = state_code + license_number;
                etBadge.setText(barcode);
            } else {
                /*default parse*/
                etFirstName.setText(getArguments().getString("firstName"));
                etLastName.setText(getArguments().getString("lastName"));
                etLicenseNumber.setText(getArguments().getString("license"));
                etExpirationDate.setText(getArguments().getString("expirationDate"));
                // The same badge rule as the MRZ branch, using the issueBy and license argument
                // strings.
                String barcode = getArguments().getString("issueBy") + getArguments().getString
                        ("license");
                etBadge.setText(barcode);

                // Address fields are filled only when they are visible. The "" defaults keep
                // absent keys from reaching setText as null.
                if (XPressEntry.getInstance().isExtendedFieldsEnabled()) {
                    etAddress1.setText(getArguments().getString("address1", ""));
                    etAddress2.setText(getArguments().getString("address2", ""));
                    etCity.setText(getArguments().getString("city", ""));
                    etZip.setText(getArguments().getString("zip", ""));
                    // The key "state" only gates the lookup. The value actually matched against
                    // state ids is "issueBy".
                    if (getArguments().containsKey("state")) {
                        setStateFromLicenseParsed();
                    }
                }
            }
        }

    }

    /**
     * Scans the state spinner's items and selects the first one whose id equals the issueBy
     * argument.
     */
    private void setStateFromLicenseParsed() {
        CustomSpinnerAdapter adapter;
        BaseObjectModel stateModel;
        adapter = (CustomSpinnerAdapter) spState.getAdapter();
        int adapterCount = adapter.getCount();

        //setting selectedItem default -1
        int selectedIndex = -1;

        String stateName = getArguments().getString("issueBy");

        if (!TextUtils.isEmpty(stateName)) {
            for (int i = 0; i < adapterCount; i++) {
                stateModel = adapter.getItem(i);
                if (stateModel != null && stateModel.getId().equals(stateName)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        spState.setSelection(selectedIndex);
    }

    private void setDatePicker() {
        // One Calendar is shared by the click handler and the date listener. It starts at today,
        // and a reopened dialog starts at the last chosen date.
        final Calendar myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateDateFromDatePicker(myCalendar);
            }

        };

        etExpirationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.MONTH is zero-based, and so is the dialog's month argument, so the
                // value passes through unchanged.
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * Writes the date as month/day/year with no zero padding. For example, MONTH 0 and DATE 7 give
     * "1/7/" followed by the four-digit year.
     */
    private void updateDateFromDatePicker(Calendar myCalendar) {
        int date = myCalendar.get(Calendar.DATE);
        // Calendar.MONTH counts from 0, so 1 is added to show January as 1.
        int month = myCalendar.get(Calendar.MONTH) + 1;
        int year = myCalendar.get(Calendar.YEAR);
        String myFormat = month + "/" + date + "/" + year;
        etExpirationDate.setText(myFormat);
    }

    private void setDataFromDatabase() {
        /*Companies*/
        listCompanies = getDataFromDb("SELECT * from companies");
        // The placeholder sits at position 0 with id "-1". If the user never picks a company, the
        // server receives visit_company_id=-1.
        BaseObjectModel objectModel = new BaseObjectModel("-1", "Select Company");
        listCompanies.add(0, objectModel);
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(getActivity(), R.layout
                .row_spinner, R.id.tv_spinner_row, listCompanies);
        spCompany.setAdapter(adapter);

        /*Access Groups*/
        listAccessGroups = getDataFromDb("SELECT * from groups");
        CustomSpinnerAdapter accessGroupAdapter = new CustomSpinnerAdapter(getActivity(), R
                .layout.row_spinner, R.id.tv_spinner_row, listAccessGroups);
        spAccessGroup.setAdapter(accessGroupAdapter);
    }

    /**
     * Reads the id and name columns of each row into a model. On any exception it writes the stack
     * trace to the crash file and returns the rows gathered so far, which may be none.
     */
    private ArrayList<BaseObjectModel> getDataFromDb(String sql) {
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        ArrayList<BaseObjectModel> items = new ArrayList<BaseObjectModel>();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // moveToFirst positions on the first row, and the loop runs until the cursor
                // passes the last row.
                while (!cursor.isAfterLast()) {
                    BaseObjectModel basemodel = new BaseObjectModel();
                    basemodel.setId(cursor.getString(cursor.getColumnIndex("id")));
                    basemodel.setName(cursor.getString(cursor.getColumnIndex("name")));
                    items.add(basemodel);

                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ex) {

            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }
        return items;
    }

    private void submitVisitor() {

        // The && short-circuits, so checking stops at the first blank field. Only that field gets
        // focus and an error, and the toast below is shown.
        if (validateRequiredField(etFirstName) && validateRequiredField(etLastName) &&
                validateRequiredField(etBadge)) {

            /*Check badge number uniqueness*/
            boolean isBadgeNoExist = DatabaseSingleton.get().doesBadgeNoExist(etBadge.getText()
                    .toString()
                    .trim());
            if (isBadgeNoExist) {
                Toast.makeText(getActivity(), R.string.badge_already_exists, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            String firstName = etFirstName.getText().toString();
            String lastName = etLastName.getText().toString();
            String idNumber = etLicenseNumber.getText().toString();
            String badgeNo = etBadge.getText().toString().trim();

            // These default to empty so the server message always carries the address and state
            // keys, even when extended fields are off.
            String state_id = "", state_name = "", address1 = "", address2 = "", city = "", zip =
                    "";

            if (XPressEntry.getInstance().isExtendedFieldsEnabled()) {
                // Assumes the state adapter's items are BaseObjectModel. The id goes to
                // visit_id_state and the name to state.
                state_id = ((BaseObjectModel) spState.getSelectedItem()).getId();
                state_name = ((BaseObjectModel) spState.getSelectedItem()).getName();
                address1 = etAddress1.getText().toString();
                address2 = etAddress2.getText().toString();
                city = etCity.getText().toString();
                zip = etZip.getText().toString();
            }

            // Both the typed new company name and the selected company id are sent. Either one may
            // be empty or the placeholder.
            String visitCompaniName = etAddNewCompany.getText().toString();
            String visit_company_id = listCompanies.get(spCompany.getSelectedItemPosition())
                    .getId();
            String visit_group_id = listAccessGroups.get(spAccessGroup.getSelectedItemPosition())
                    .getId();
            String b64Image = "";
            // NO_WRAP keeps the base64 text on one line before it is URL-encoded into the sPic
            // parameter.
            if (USER_IMAGE_BYTE_ARRAY != null)
                b64Image = Base64.encodeToString(USER_IMAGE_BYTE_ARRAY, Base64.NO_WRAP);

            /*Adding Visitor in database*/
            ContentValues values = new ContentValues();
            // The local visitor row has is_visitor 1 and is_host 0. Role, company and host are
            // fixed at -1, picture is empty, end_date is the typed expiry text, and updated_at is
            // the local time.
            values.put("first_name", firstName);
            values.put("mi", "");
            values.put("last_name", lastName);
            values.put("badge_no", badgeNo);
            values.put("role_id", -1);
            values.put("picture", "");
            values.put("company_id", -1);
            values.put("host_id", -1);
            values.put("telephone", "");
            values.put("email", "");
            values.put("is_visitor", "1");
            values.put("is_host", "0");
            values.put("end_date", getExpirationDate());
            values.put("created_locally", "1");
            values.put("updated_at", getCurrentTime());


            CoreDatabase coreDb = DatabaseSingleton.get().getCoreDB();
            // The id returned by this insert links the badge row and the group membership row
            // below to the new user.
            long userId = coreDb.insert("users", null, values);
            /*Add badge*/
            ContentValues bagde_values = new ContentValues();
            bagde_values.put("user_id", String.valueOf(userId));
            bagde_values.put("badge_no", badgeNo);
            bagde_values.put("created_locally", "1");
            coreDb.insert("badges", null, bagde_values);

            /*Add Group User*/
            ContentValues groupUsersValues = new ContentValues();
            groupUsersValues.put("user_id", String.valueOf(userId));
            groupUsersValues.put("group_id", visit_group_id);
            groupUsersValues.put("created_locally", "1");
            coreDb.insert("groups_users", null, groupUsersValues);

            /*Adding visitor to server*/
            ServerSync serverSync = new ServerSync(getActivity().getApplicationContext());
            // The visitor starts out as ACCESS GRANTED. The watch list and license checks below
            // can turn this into a warning or a denial.
            UserActivityObject userActivityObject = new UserActivityObject(Mode.MODE_VISITOR_ENTRY);
            userActivityObject.setBAllow(true);
            userActivityObject.setActivityResultText("ACCESS GRANTED");

            // Becomes the first segment of the message: ALLOW, DENY= followed by an encoded
            // reason, or WARN= followed by an encoded reason.
            String isAllowedParam = "ALLOW";

            // Check Watch Lists
            if (XPressEntry.getInstance().checkWatchListsForName()) {
                // A result above zero means some user with a watch list id has a name matching
                // this visitor's.
                int watchListId = userNameLikeWatchListName(coreDb, firstName, lastName);
                if (watchListId > 0) {
                    boolean bAlwaysDeny = false, bPlaySound = false, bVibrate = false;
                    String sWatchListName = "", sWatchListDescription = "";

                    // get the watchlist settings and description and assign it to the isAllowedParam
                    try {
                        String sql_watch_lists = "SELECT * from watch_lists where id= "
                                + String.valueOf(watchListId);
                        Cursor cursor_watch_lists = coreDb.GetDataRowsBySQL(sql_watch_lists);
                        // Reads only the first row returned. When no row exists, the name and
                        // description stay empty and no watch list action is taken.
                        if (cursor_watch_lists != null && cursor_watch_lists.getCount() > 0) {
                            cursor_watch_lists.moveToFirst();
                            sWatchListName = cursor_watch_lists.getString(cursor_watch_lists.getColumnIndex("name"));
                            sWatchListDescription = cursor_watch_lists.getString(cursor_watch_lists.getColumnIndex("description"));
                            bAlwaysDeny = cursor_watch_lists.getInt(cursor_watch_lists.getColumnIndex("always_deny")) != 0;
                            bPlaySound = cursor_watch_lists.getInt(cursor_watch_lists.getColumnIndex("play_sound")) != 0;
                            bVibrate = cursor_watch_lists.getInt(cursor_watch_lists.getColumnIndex("vibrate")) != 0;
                        }
                        if (cursor_watch_lists != null) {
                            cursor_watch_lists.close();
                        }

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    // Both the list's name and its description must be non-empty. always_deny then
                    // turns the result into a denial; otherwise the result is still allowed but
                    // carries the description as a warning.
                    if (!TextUtils.isEmpty(sWatchListName) && !TextUtils.isEmpty(sWatchListDescription)) {
                        if (bAlwaysDeny) {
                            isAllowedParam = "DENY=" + encodeParam(sWatchListDescription);
                            userActivityObject.setBAllow(false);
                            userActivityObject.setActivityResultText(sWatchListDescription);
                        } else {
                            isAllowedParam = "WARN=" + encodeParam(sWatchListDescription);
                            userActivityObject.setsWarningMessage(sWatchListDescription);
                            userActivityObject.setActivityResultText(sWatchListDescription);
                            userActivityObject.setHasWarning(true);
                        }
                    }
                }
            }

            // Check if the License is valid
            if (userActivityObject.isAllowed()) {
                if (XPressEntry.getInstance().validateScannedIDs()) {
                    // Any non-empty text returned means the scanned ID failed validation, and that
                    // text becomes the denial reason.
                    String checkLicenseValidText = XPEValidations.checkLicenseValid(getArguments());
                    if (!TextUtils.isEmpty(checkLicenseValidText)) {
                        isAllowedParam = "DENY=" + encodeParam(checkLicenseValidText);
                        userActivityObject.setBAllow(false);
                        userActivityObject.setActivityResultText(checkLicenseValidText);
                    }
                }
            }

            // Every user-supplied value goes through encodeParam, so characters such as & or =
            // cannot split parameters. For example, a company "Ann & Co" is sent as "Ann+%26+Co".
            // The remaining values are fixed.
            final String message = isAllowedParam +
                    "&visit_user_id=-1" +
                    "&visit_first_name=" + encodeParam(firstName) +
                    "&visit_last_name=" + encodeParam(lastName) +
                    "&visit_company_name=" + encodeParam(visitCompaniName) +
                    "&visit_company_id=" + encodeParam(visit_company_id) +
                    "&visit_id_number=" + encodeParam(idNumber) +
                    "&visit_id_state=" + encodeParam(state_id) +
                    "&visit_id_expiry=" + encodeParam(getExpirationDate()) +
                    "&visit_badge_no=" + encodeParam(badgeNo) +
                    "&visit_group_id=" + encodeParam(visit_group_id) +
                    "&sB64Pic=" + encodeParam(b64Image) +
                    "&occupancy=0" +
                    "&destination=" +
                    "&start_date=" +
                    "&end_date=" + encodeParam(getExpirationDate()) +
                    "&nda=False" +
                    "&host_id=-1" +
                    "&address1=" + encodeParam(address1) +
                    "&address2=" + encodeParam(address2) +
                    "&city=" + encodeParam(city) +
                    "&state=" + encodeParam(state_name) +
                    "&zip=" + encodeParam(zip);

            // The request is enqueued on ServerSync with the current door and reader ids rather
            // than sent inline, so the result shown to the user is the locally decided one.
            ServerRequest request = new ServerRequest();
            request.setRequestName("ACCESS");
            request.setMode(Mode.MODE_VISITOR_ENTRY);
            request.setDoorID(XPressEntry.getInstance().getCurrentDoorId());
            request.setReaderID(XPressEntry.getInstance().getReaderId());
            request.setMessageContent(message);
            serverSync.enqueueRequest(request);

            userActivityObject.setFirstName(firstName);
            userActivityObject.setLastName(lastName);
            userActivityObject.setBadgeNo(badgeNo);
            userActivityObject.setImageByteArray(USER_IMAGE_BYTE_ARRAY);

            // The activity is captured before closeVisitor. This keeps the reference usable even
            // if backFromVisitor removes this fragment from it.
            Activity activity = getActivity();
            closeVisitor();
            ((EntryExitVerifyActivity) activity).showUserResult(userActivityObject);

        } else {
            Toast.makeText(getActivity(), R.string.form_field_empty_please_fill, Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Matches names by prefix in both directions. Entered "Jon" matches a stored "Jonathan"
     * through the first LIKE, and entered "Jonathan" matches a stored "Jon" through the second.
     * The first name and the last name must both match. The watch_list_id is returned through
     * ExecuteScalarQuery.
     */
    public int userNameLikeWatchListName(CoreDatabase coreDb, String sFirstName, String sLastName) {
        // quotes doubled so names such as O'Neil stay inside the SQL literals
        String sFirstNameSql = sFirstName == null ? null : sFirstName.replace("'", "''");
        String sLastNameSql = sLastName == null ? null : sLastName.replace("'", "''");
        String sql = "SELECT u1.watch_list_id\n" +
                "FROM users u1\n" +
                " WHERE u1.watch_list_id IS NOT NULL AND u1.watch_list_id > 0\n" +
                " AND ((u1.first_name LIKE '" + sFirstNameSql + "%') OR ( '" + sFirstNameSql + "' LIKE u1.first_name || '%'))\n" +
                "   AND ((u1.last_name LIKE '" + sLastNameSql + "%') OR ('" + sLastNameSql + "' LIKE u1.last_name || '%'))";

        return coreDb.ExecuteScalarQuery(sql);
    }

    /**
     * The trimmed expiry text is used for users.end_date and for both visit_id_expiry and end_date
     * in the message. It may be empty.
     */
    private String getExpirationDate() {
        return etExpirationDate.getText().toString().trim();
    }

    /**
     * String.valueOf turns a null value into the text "null" instead of throwing. UTF-8 is a
     * charset every Java platform must support, so the catch is not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses local time in yyyy-MM-dd HH:mm:ss form. Locale.US keeps the digits ASCII whatever the
     * device locale is.
     */
    private String getCurrentTime() {
        Calendar mcurrentTime = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(mcurrentTime.getTime());
    }

    /**
     * Deletes the temporary photo file first. It then asks the activity to leave the visitor
     * screen, but only when the host is an EntryExitVerifyActivity.
     */
    private void closeVisitor() {
        deleteTempFile();
        if (getActivity() instanceof EntryExitVerifyActivity) {
            ((EntryExitVerifyActivity) getActivity()).backFromVisitor();
        }
    }

    /**
     * When the focused view is an EditText attached to a window, its keyboard is hidden directly.
     * Otherwise the window's soft input mode is set to always hidden.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view != null && view.getWindowToken() != null && EditText.class.isAssignableFrom
                (view.getClass())) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private boolean validateRequiredField(EditText editText) {
        // Trimming means a field holding only spaces counts as blank.
        if (editText.getText().toString().trim().isEmpty()) {
            editText.requestFocus();
            editText.setError(getString(R.string.can_not_be_blank));
            return false;
        }
        return true;
    }


    public void setBitmapPhoto(Uri uri) {
        // Does nothing when the fragment has no view, for example before onCreateView or after the
        // view is destroyed.
        if (getView() == null)
            return;
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity()
                    .getContentResolver(), uri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 70 keeps the byte array, and so the base64 request parameter,
            // smaller than a lossless copy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            USER_IMAGE_BYTE_ARRAY = stream.toByteArray();
            ivPhoto.setImageBitmap(bitmap);
            btnCropPhoto.setVisibility(View.VISIBLE);
            // The URI is stored as text in the image view's tag. getImageUri and deleteTempFile
            // read it back from there later.
            ivPhoto.setTag(uri.toString());
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.error_on_getting_cropped_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the photo URI saved by setBitmapPhoto, or null when no photo has been loaded or the
     * tag was cleared.
     */
    public Uri getImageUri() {
        try {
            if (ivPhoto.getTag() != null) {
                return Uri.parse((String) ivPhoto.getTag());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void deleteTempFile() {
        // Deletes the file only when a URI is recorded. Utils.deleteTempFile receives the same URI
        // that was parsed from the tag.
        if (getImageUri() != null) {
            Utils.deleteTempFile(getImageUri());
        }
    }
}
