/*
 * Lets a user pick an image file or scan a fixed folder, then asks the connected device instance
 * from BioMiniFactory for a score for each image. The picked document URI is resolved to a file
 * path, and that path goes through a main-looper Handler message to doLfdFromImageFile. There,
 * bitmap headers may be stripped and rows reordered before the bytes go to
 * getLfdScoreFromImageFile, and a positive score is shown by the single DevelopMenuFragment in the
 * one-page ViewPager2. Folder scans append one line per image to a result text file in the same
 * folder.
 */
package com.norlezo;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.norlezo.enums.DevelopDataStorage;
import com.norlezo.enums.DeviceDataHandler;
import com.norlezo.util.BytesConverter;
import com.norlezo.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The activity owns the pager, the fragment it shows and the handler, so the fragment's score
 * display is reached only through mDevelopMenuFragment.
 */
public class DevelopMenu extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult and what-codes for mHandler share this base; only
     * LFD_FROM_IMAGE_FILE_EVENT and DO_LFD_FROM_IMAGE_FILE are acted on below.
     */
    private static final int BASE_FILE_BROWSER_EVENT = 5000;
    private static final int FIRMWARE_UPDATE_EVENT = BASE_FILE_BROWSER_EVENT + 1;
    private static final int LFD_FROM_IMAGE_FILE_EVENT = BASE_FILE_BROWSER_EVENT + 2;
    private static final int DO_LFD_FROM_IMAGE_FILE = BASE_FILE_BROWSER_EVENT + 3;

    private Context mContext;

    public Toolbar mToolbar = null;

    private ViewPager2 mViewPager;
    private ViewPagerFragmentAdapter mViewPagerAdapter;

    /**
     * Set inside createFragment; doLfdFromImageFile needs it to be non-null before it can show a
     * score.
     */
    private DevelopMenuFragment mDevelopMenuFragment;

    private DeviceDataHandler mDeviceDataHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.xml.activity_main);

        // A shared handler instance; doLfdFromFolder reads its stored score when writing result
        // lines.
        mDeviceDataHandler = DeviceDataHandler.getInstance();
        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("NORLEZO ID");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));

        setSupportActionBar(mToolbar);

        mViewPager = findViewById(R.id.pager);

        if (mViewPager != null) {
            setupViewPager(mViewPager);
        }
    }

    private void setupViewPager(ViewPager2 viewPager) {
        mViewPagerAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), getLifecycle());

        // Called directly so mDevelopMenuFragment is assigned before the pager asks for any page.
        mViewPagerAdapter.createFragment(0);

        viewPager.setAdapter(mViewPagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(1);
    }


    public class ViewPagerFragmentAdapter extends FragmentStateAdapter {
        private ArrayList<Fragment> arrayList = new ArrayList<>();

        public ViewPagerFragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 0 is the only page, since getItemCount returns 1, so the default branch is
            // never asked for by the pager.
            switch (position) {
                case 0:
                    mDevelopMenuFragment = new DevelopMenuFragment();
                    return mDevelopMenuFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }

    public void showFileChooser(String key) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Keys other than the one below leave the request code at 0, which onActivityResult does
        // not handle, so that pick is ignored.
        int event = 0;

        if (key.equals("pref_lfd_from_image_file")) {
            Logger.d("select image file to LFD.");
            event = LFD_FROM_IMAGE_FILE_EVENT;
        }

        // The chooser wraps the intent so the user can pick any app that offers openable content;
        // if none exists, a toast is shown instead.
        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    event);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LFD_FROM_IMAGE_FILE_EVENT) {
            // -1 is the value of Activity.RESULT_OK, so a cancelled pick sends nothing.
            if (resultCode == -1) {
                Uri uri = data.getData();
                String path = getPath(mContext, uri);
                // The path goes to mHandler instead of being processed here, so the scoring runs
                // as a separate main-thread message after this callback returns.
                Message message = new Message();
                message.what = DO_LFD_FROM_IMAGE_FILE;
                message.obj = path;
                mHandler.sendMessage(message);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bound to the main looper, so doLfdFromImageFile, and the fragment update it makes, run on
     * the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case DO_LFD_FROM_IMAGE_FILE:
                    String path = (String) msg.obj;
                    doLfdFromImageFile(path);
                    break;
            }
        }
    };

    /**
     * Turns a picked URI into a file system path by checking the providers in turn; it returns
     * null when no branch matches or a lookup finds no row.
     */
    public static String getPath(final Context THE_CONTEXT, final Uri THE_URI) {
        if (DocumentsContract.isDocumentUri(THE_CONTEXT, THE_URI)) {
            if (isExternalStorageDocument(THE_URI)) {
                final String DOCUMENT_ID = DocumentsContract.getDocumentId(THE_URI);
                // External storage document ids look like "primary:Download/a.bmp", giving the
                // external storage root plus "/Download/a.bmp"; a volume other than primary falls
                // through to null.
                final String[] SPLIT = DOCUMENT_ID.split(":");

                if ("primary".equalsIgnoreCase(SPLIT[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + SPLIT[1];
                }
            } else if (isDownloadsDocument(THE_URI)) {
                final String ID = DocumentsContract.getDocumentId(THE_URI);
                // A downloads id is a plain number, parsed as a long and appended to the public
                // downloads content URI before the _data column is queried.
                final Uri CONTENT_URI = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(ID).longValue());
                return getDataColumn(THE_CONTEXT, CONTENT_URI, null, null);
            } else if (isMediaDocument(THE_URI)) {
                final String DOC_ID = DocumentsContract.getDocumentId(THE_URI);
                final String[] SPLIT = DOC_ID.split(":");
                // A media id such as "image:42" picks the Images table and queries the row whose
                // _id is 42; a type other than image, video or audio leaves contentUri null.
                final String TYPE = SPLIT[0];
                Uri contentUri = null;
                if ("image".equals(TYPE)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(TYPE)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(TYPE)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                final String SELECTION = "_id=?";
                final String[] SELECTION_ARGS = { SPLIT[1] };
                return getDataColumn(THE_CONTEXT, contentUri, SELECTION, SELECTION_ARGS);
            }
        } else {
            // Non-document URIs are handled by scheme: content URIs are queried for _data, and
            // file URIs already carry their path.
            if ("content".equalsIgnoreCase(THE_URI.getScheme()))
                return getDataColumn(THE_CONTEXT, THE_URI, null, null);

            if ("file".equalsIgnoreCase(THE_URI.getScheme()))
                return THE_URI.getPath();
        }
        return null;
    }

    /**
     * Reads the _data column from the first row the query returns, and returns null for a null
     * cursor or an empty result; the finally block closes the cursor on every path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * The three checks compare the URI authority with the known document providers for external
     * storage, downloads and media.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Stops with a log line when the path is null or no device instance exists, so the file is
     * read only when it can be scored.
     */
    public void doLfdFromImageFile(String path) {
        if (path == null) {
            Logger.d("Image file path is not available.");
            return;
        }
        if (BioMiniFactory.getDeviceInstance() == null) {
            Logger.d("Device is not connected.");
            return;
        }
        File target_file = new File(path);
        InputStream ins;

        Logger.d("target_file : " + target_file);

        try {
            ins = new DataInputStream(new FileInputStream(target_file));

            // For a FileInputStream, available gives the bytes left in the file, so the whole file
            // lands in imgData in one read.
            int imgSize = ins.available();
            byte[] imgData = new byte[imgSize];
            ins.read(imgData);
            ins.close();

            Logger.d("getLfdImageFileFormat : " + DevelopDataStorage.getInstance().getLfdImageFileFormat());
            Logger.d("imgData length : " + imgSize);

            int lfdScore = 0;

            // Format 1 is a BMP: strip the header and flip the bottom-up rows
            if(DevelopDataStorage.getInstance().getLfdImageFileFormat() == 1) {
                // Standard bitmap header fields, all little-endian: pixel data offset at byte 10,
                // width at 18 and height at 22.
                byte bfOffBits[] = new byte[4];
                System.arraycopy(imgData, 10, bfOffBits, 0, bfOffBits.length);
                int offset = BytesConverter.bytesToInt(bfOffBits, ByteOrder.LITTLE_ENDIAN);
                Logger.d("bfOffBits : " + String.valueOf(bfOffBits));

                byte bmpWidth[] = new byte[4];
                System.arraycopy(imgData, 18, bmpWidth, 0, bmpWidth.length);
                int width = BytesConverter.bytesToInt(bmpWidth, ByteOrder.LITTLE_ENDIAN);
                Logger.d("bmpWidth : " + width);

                byte bmpHeight[] = new byte[4];
                System.arraycopy(imgData, 22, bmpHeight, 0, bmpHeight.length);
                int height = BytesConverter.bytesToInt(bmpHeight, ByteOrder.LITTLE_ENDIAN);
                Logger.d("bmpHeight : " + height);

                // temp holds everything after the header, and temp1 receives the rows in top-down
                // order.
                byte temp[] = new byte[imgData.length-offset];
                byte temp1[] = new byte[temp.length];
                System.arraycopy(imgData, offset, temp, 0, temp.length);

                // Each row is width bytes, one per pixel; with width 4 and height 3, output row 0
                // comes from temp bytes 8 to 11 and output row 2 from bytes 0 to 3.
                for(int i=0;i<height;i++) {
                    System.arraycopy(temp, (height - 1 - i) * width, temp1, i * width, width);
                }

                lfdScore = BioMiniFactory.getDeviceInstance().getLfdScoreFromImageFile(temp1);
            } else {
                lfdScore = BioMiniFactory.getDeviceInstance().getLfdScoreFromImageFile(imgData);
            }

            // Only a positive score is shown; zero or less leaves the fragment unchanged.
            if(lfdScore > 0) {
                mDevelopMenuFragment.updateLfdScore(lfdScore);
            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the first len bytes of data to name plus ".raw" in the public Pictures directory,
     * replacing any file of that name.
     */
    private void saveDataToFile(String name, byte[] data, int len) {
        String file_name = name + ".raw";
        final File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), file_name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scores every file in the BioMini_LFD folder under external storage root, skipping names
     * containing ".txt" so result.txt itself is not scored.
     */
    public void doLfdFromFolder() {
        Logger.start();
        if(BioMiniFactory.getDeviceInstance() == null) {
            Logger.d("Device is not connected.");
            return;
        }

        final String UFD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BioMini_LFD";
        File f = new File(UFD_PATH);

        // listFiles returns null when the folder is missing or unreadable; an empty array then
        // makes the loop do nothing.
        File[] list = f.listFiles();
        if (list == null) {
            list = new File[0];
        }
        Logger.d("target file size = " + list.length);

        for (int i = 0; i < list.length; i++) {
            byte[] imgData = getDataFromImageFile(list[i]);

            if(list[i].getName().contains(".txt")) {
                continue;
            } else {
                Logger.d("LFD Score : " + BioMiniFactory.getDeviceInstance().getLfdScoreFromImageFile(imgData));
                // The line written uses the score stored in DeviceDataHandler, not the value
                // returned by the call logged just above.
                writeTextFile(UFD_PATH, "result.txt", list[i].getName() + ": " + mDeviceDataHandler.getLfdScore() + "\n");
            }
        }
    }

    /**
     * The buffer is sized from the file length cast to int, and a single read fills it; on an
     * exception the zero-filled buffer is still returned.
     */
    public byte[] getDataFromImageFile(File stmTarget) {
        int fileSize = (int) stmTarget.length();
        byte imagedata[] = new byte[fileSize];

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(stmTarget));

            in.read(imagedata, 0, fileSize);
            in.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return imagedata;
    }

    /**
     * Opens the file in append mode, so each call adds to what earlier calls wrote; only the last
     * directory level is created if missing.
     */
    public void writeTextFile(String folderName, String fileName, String contents){
        BufferedWriter bufferedWriter;

        try{
            File dir = new File(folderName);
            //디렉토리 폴더가 없으면 생성함
            if(!dir.exists()){
                dir.mkdir();
            }

            //파일 출력 스트림
            FileOutputStream fos = new FileOutputStream(folderName + "/" + fileName, true);
            //버퍼 출력 스트림
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));

            //파일에 문자열의 내용을 씀
            bufferedWriter.write(contents);
            // A line separator follows the contents, so a string that already ends in "\n" leaves
            // a blank line after each entry.
            bufferedWriter.newLine();

            bufferedWriter.flush();
            bufferedWriter.close();
            fos.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
