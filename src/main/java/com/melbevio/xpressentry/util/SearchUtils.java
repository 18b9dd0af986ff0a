/*
 * Singleton that searches local users, and optionally vehicles, by prefix, and shows a dialog for
 * choosing the saved search filter. getUsers builds SQL from the saved filter and preferences,
 * binding the lowercased, trimmed input plus '%' to each LIKE placeholder. The badge-number filter
 * hands off to getBadgeNumberFilteredUsers, which queries badges first and then loads the matched
 * users in a second query. showSearchFilterDialog saves the choice through XPressEntry and calls
 * back so the caller can refresh its hint. Query errors are logged and written to a crash file,
 * and whatever rows were already read are returned.
 */
package com.melbevio.xpressentry.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUtils
{
	private static SearchUtils mInstance = null;
	/**
	 * Filter codes are saved through XPressEntry; any unknown code is treated as NONE both by
	 * getUsers and by the dialog.
	 */
	public static final int SEARCH_FILTER_NONE = 0;
	public static final int SEARCH_FILTER_NAME = 1;
	public static final int SEARCH_FILTER_BADGE_NUMBER = 2;
	public final static String TAG = "SearchUtils";

	public interface SearchFilterCallback
	{
		void onSetSearchHint();
	}

	/**
	 * Holds the callback from the latest showSearchFilterDialog call, used by the OK handler.
	 */
	SearchFilterCallback searchFilterCallback;

	public static SearchUtils getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new SearchUtils();
		}
		return mInstance;
	}

	public List<UserInfo> getUsers(String searchString, SharedPreferences prefs, CoreDatabase db)
	{
		final List<UserInfo> result = new ArrayList<>();
		// getBadgeNumberFilteredUsers receives this normalised string, not the raw input.
		searchString = searchString.toLowerCase().trim();

		// bound values for the LIKE placeholders, in query order
		final List<String> queryArgs = new ArrayList<>();
		// Prefix match: "smi" becomes "smi%".
		final String searchPattern = searchString + "%";

		final boolean allowVehicleSearch = XPressEntry.getInstance().enableVehicleMultiScan();
		int filter = XPressEntry.getInstance().getSavedSearchFilter();
		// An empty search forces NONE, so the pattern "%" matches everything, capped by LIMIT 100.
		if(searchString.isEmpty())
			filter = SearchUtils.SEARCH_FILTER_NONE;

		String usersQueryString;

		String vehicleQueryString="";
		// The vehicle UNION is added only with multi-scan enabled in entry or exit mode. Its 12
		// columns line up with the users SELECT, and is_vehicle is 1 there and 0 for users.
		if (allowVehicleSearch && ((XPressEntry.g_Mode == Mode.MODE_ENTRY) || (XPressEntry.g_Mode == Mode.MODE_EXIT)))
			vehicleQueryString = " UNION SELECT vehicles.id as user_id,  name as last_name, '' as first_name, '' as gender, '' as picture, '' as employee_no, 0 as host_id, 0 as created_locally, CASE WHEN (tag_no IS NOT NULL) THEN tag_no ELSE 'None' END AS badge_number,  0 as facility_code, invalid, 1 as is_vehicle FROM vehicles WHERE tag_no LIKE ?";

		switch (filter)
		{
			case SEARCH_FILTER_NAME:
				usersQueryString = "(last_name LIKE ? OR first_name LIKE ?)";
				queryArgs.add(searchPattern);
				queryArgs.add(searchPattern);
				break;
			case SEARCH_FILTER_BADGE_NUMBER:
				// With the employee-number preference off, the search is handed off entirely, and
				// the vehicle UNION is not used.
				if (!prefs.getBoolean("search_employee_no_instead_of_badge_no", false))
				{
					return getInstance().getBadgeNumberFilteredUsers(searchString, prefs, db);
				}
				else
				{
					usersQueryString = "(employee_no LIKE ?)";
					queryArgs.add(searchPattern);
				}
				break;
			default:
				// Three placeholders, matched by the three arguments that follow.
				if (prefs.getBoolean("search_employee_no_instead_of_badge_no", false))
					usersQueryString = "(employee_no LIKE ? OR last_name LIKE ? OR first_name LIKE ?)";
				else
					usersQueryString = "(badge_number LIKE ? OR last_name LIKE ? OR first_name LIKE ?)";
				queryArgs.add(searchPattern);
				queryArgs.add(searchPattern);
				queryArgs.add(searchPattern);

				// allow invalid badge search
				if (!prefs.getBoolean("allow_search_of_invalid_badge", false))
					usersQueryString = "(badges.invalid = '' OR badges.invalid IS NULL) AND " + usersQueryString;
				break;

		}

		// The vehicle placeholder comes after the user clause in the SQL, so its argument must be
		// added last.
		if (!vehicleQueryString.isEmpty())
			queryArgs.add(searchPattern);

		// The LEFT JOIN yields one row per badge, so a user with several badges gives several
		// rows. LIMIT 100 counts those rows, including vehicle rows.
		final String qry = "SELECT users.id as user_id, last_name, first_name, gender, picture, employee_no, host_id, users.created_locally,  CASE WHEN (badges.badge_no IS NOT NULL) THEN badges.badge_no ELSE 'None' END AS badge_number,  badges.facility_code,badges.invalid as invalid, 0 as is_vehicle  FROM users LEFT JOIN badges on users.id = badges.user_id  WHERE " + usersQueryString + vehicleQueryString + " ORDER BY last_name ASC, invalid ASC LIMIT 100 ";

		try
		{
			Cursor cursor = db.rawQuery(qry, queryArgs.toArray(new String[0]));
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					UserInfo usr = new UserInfo();

					// A missing user_id column gives -1.
					final int idUser = CursorUtils.getIntOrDefault(cursor, "user_id", -1);

					final String picture = CursorUtils.getStringOrDefault(cursor, "picture", "");
					final String first_name = CursorUtils.getStringOrDefault(cursor, "first_name", "");
					final String last_name = CursorUtils.getStringOrDefault(cursor, "last_name", "");
					final String gender = CursorUtils.getStringOrDefault(cursor, "gender", "");
					final String badge_no = CursorUtils.getStringOrDefault(cursor, "badge_number", "");
					final String facility_code = CursorUtils.getStringOrDefault(cursor, "facility_code", "");

					usr.setiID(idUser);

					if (!usr.getIsVehicle())
					{
						usr.setsImagePath(picture);
					}
					usr.setsFirstName(first_name);
					usr.setsLastName(last_name);
					usr.setGender(gender);

					usr.setsBadgeNo(badge_no);
					usr.setsFacilityCode(facility_code);
					usr.setsEmployeeNo(CursorUtils.getStringOrDefault(cursor, "employee_no", ""));
					usr.setbCreatedLocally((CursorUtils.getIntOrDefault(cursor, "created_locally", 0)) != 0);
					usr.setHostId(CursorUtils.getIntOrDefault(cursor, "host_id", -1));
					usr.setIsVehicle(CursorUtils.getIntOrDefault(cursor, "is_vehicle", 0) != 0);

					// A row is dropped only when its id equals that of the last entry added, so
					// only adjacent duplicates are collapsed.
					if (result.isEmpty() || result.get(result.size() - 1).getiID() != idUser)
					{
						result.add(usr);
					}

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			CrashReport.writeToFile(CrashReport.getStackTrace(e));
			Log.e(TAG, "An error occurred on Search - getUsers -  " + e);
		}

		return result;
	}

	public List<UserInfo> getBadgeNumberFilteredUsers(String searchString, SharedPreferences prefs, CoreDatabase db)
	{

		final List<UserInfo> result = new ArrayList<>();
		// Maps user id to its entry, keeping the first badge row seen for each user while result
		// preserves badge order.
		Map<Integer, UserInfo> userMap = new HashMap<>();

		// allow invalid badge search
		String filter = "(badge_number LIKE ?)";
		if (!prefs.getBoolean("allow_search_of_invalid_badge", false))
			filter = "(badges.invalid = '' OR badges.invalid IS NULL) AND " + filter;

		// Ordering by badge_no means each user's first matching badge in that order supplies the
		// badge number and facility code.
		final String qry = "SELECT user_id, CASE WHEN (badges.badge_no IS NOT NULL) THEN badges.badge_no ELSE 'None' END AS badge_number, facility_code FROM badges WHERE " + filter + " ORDER BY badge_no ASC, invalid ASC LIMIT 100";

		try
		{
			Cursor cursor = db.rawQuery(qry, new String[] { searchString + "%" });
			if (cursor.moveToFirst())
			{
				StringBuilder userIds = new StringBuilder();
				while (!cursor.isAfterLast())
				{
					final int idUser = CursorUtils.getIntOrDefault(cursor, "user_id", -1);
					final String badge_no = CursorUtils.getStringOrDefault(cursor, "badge_number", "");
					final String facility_code = CursorUtils.getStringOrDefault(cursor, "facility_code", "");

					if (!userMap.containsKey(idUser))
					{
						if (userIds.length() > 0)
						{
							userIds.append(",");
						}
						// Builds the IN list from the ids. Example: rows for users 7, 3 and 7 give
						// "7,3".
						userIds.append(idUser);

						UserInfo userInfo = new UserInfo();
						userInfo.setiID(idUser);
						userInfo.setsBadgeNo(badge_no);
						userInfo.setsFacilityCode(facility_code);

						result.add(userInfo);
						userMap.put(idUser, userInfo);
					}
					cursor.moveToNext();
				}

				// load the user details for all matched badges in a single query
				if (userIds.length() > 0)
				{
					// Fills names and other details into the same objects through the map. A user
					// with no users row keeps only its id, badge number and facility code.
					final String userQry = "SELECT id, last_name, first_name, gender, picture, employee_no, host_id, created_locally FROM users WHERE id IN (" + userIds + ")";

					Cursor userCursor = db.rawQuery(userQry, null);
					if (userCursor.moveToFirst())
					{
						while (!userCursor.isAfterLast())
						{
							final int userId = CursorUtils.getIntOrDefault(userCursor, "id", -1);
							final UserInfo user = userMap.get(userId);

							if (user != null)
							{
								user.setsImagePath(CursorUtils.getStringOrDefault(userCursor, "picture", ""));
								user.setsFirstName(CursorUtils.getStringOrDefault(userCursor, "first_name", ""));
								user.setsLastName(CursorUtils.getStringOrDefault(userCursor, "last_name", ""));
								user.setGender(CursorUtils.getStringOrDefault(userCursor, "gender", ""));
								user.setsEmployeeNo(CursorUtils.getStringOrDefault(userCursor, "employee_no", ""));
								user.setbCreatedLocally((CursorUtils.getIntOrDefault(userCursor, "created_locally", 0)) != 0);
								user.setHostId(CursorUtils.getIntOrDefault(userCursor, "host_id", -1));
							}
							userCursor.moveToNext();
						}
					}
					userCursor.close();
				}
			}
			cursor.close();
		}
		catch (Exception e)
		{
			CrashReport.writeToFile(CrashReport.getStackTrace(e));
			Log.e(TAG, "An error occurred on Search - getBadgeNumberFilteredUsers -  " + e);
		}
		return result;
	}

	/**
	 * The dialog preselects the saved filter, and an unknown code selects None.
	 */
	public void showSearchFilterDialog(final Activity activity, final SearchFilterCallback callback)
	{
		int searchFilter = XPressEntry.getInstance().getSavedSearchFilter();

		searchFilterCallback = callback;

		LayoutInflater inflater = activity.getLayoutInflater();
		View searchFilterView = inflater.inflate(R.layout.dialog_search_filter, null);
		RadioGroup rgFilter = searchFilterView.findViewById(R.id.radio_group_filter);

		switch (searchFilter)
		{
			case SEARCH_FILTER_NAME:
				rgFilter.check(R.id.rbName);
				break;
			case SEARCH_FILTER_BADGE_NUMBER:
				rgFilter.check(R.id.rbBadgeNumber);
				break;
			default:
				rgFilter.check(R.id.rbNone);
				break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.set_search_filter));

		builder.setView(searchFilterView);

		builder.setPositiveButton(activity.getString(R.string.button_ok), (dialog, which) ->
		{

			int checkedRadioButtonId = rgFilter.getCheckedRadioButtonId();

			// -1 means no button is checked; nothing is saved, but the callback still runs.
			if (checkedRadioButtonId != -1)
			{
				if (checkedRadioButtonId == R.id.rbNone)
				{
					XPressEntry.getInstance().saveSearchFilter(SEARCH_FILTER_NONE);
				}
				else if (checkedRadioButtonId == R.id.rbName)
				{
					XPressEntry.getInstance().saveSearchFilter(SEARCH_FILTER_NAME);
				}
				else if (checkedRadioButtonId == R.id.rbBadgeNumber)
				{
					XPressEntry.getInstance().saveSearchFilter(SEARCH_FILTER_BADGE_NUMBER);
				}
			}

			// Runs on every OK press, so the callback passed in must not be null.
			searchFilterCallback.onSetSearchHint();
			dialog.dismiss();
		});

		// Cancel closes the dialog without saving or calling back.
		builder.setNegativeButton(activity.getString(R.string.button_cancel), (dialog, which) ->
		{
			dialog.dismiss();
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}
}
