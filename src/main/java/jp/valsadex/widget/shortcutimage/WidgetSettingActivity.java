/*
 * Configuration screen for one app widget. onCreate asks for license consent when the accepted
 * version differs from the installed one, reads the widget ID, sets a canceled result carrying
 * that ID, marks a newly placed widget invalid, and loads WidgetSettings into the controls. A
 * picked image goes from AppUtils.startImagePicker through onActivityResult to onFileSelected,
 * which shows a preview and finds a display name. Save copies the controls into WidgetSettings,
 * persists both stores, returns RESULT_OK and updates the widget. Flags keep the callbacks fired
 * while the controls are filled in from reloading the image.
 */
package jp.valsadex.widget.shortcutimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class WidgetSettingActivity extends Activity implements
                DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher
                , AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    // Instance Fields
    LicenseStore licenseStore;
    
    /**
     * Taken from the launching intent. INVALID_APPWIDGET_ID makes onCreate finish the screen.
     */
    int mAppWidgetId;
    boolean mLaunchFromWidget; // ウィジェットから起動されたか
    boolean mRebootWidget = false;
    /**
     * The image URI that was saved when the screen opened. onBackPressed compares it with
     * mFileName to see whether the user picked another image.
     */
    String mOriginalFileName = "";
    /**
     * Holds the picked content URI as a string. While it is empty, Save stays disabled and the box
     * and spinner changes do not reload anything.
     */
    String mFileName = "";           // 画像ファイルパス(PickerView)
    String mStoragePath = "";        // 画像ファイルパス(ContentProvider)
    String displayName = "";
    
    // コントロール
    ImageView mImageView;
    EditText nameEdit;
    CheckBox useNameBox;
    CheckBox antialiasBox;
    CheckBox originalSizeBox;
    Button selectFileButton;
    Spinner sampleSizeSpinner;

    /**
     * Loaded in onCreate. Save copies the controls into it, and onBackPressed restores the
     * controls from it.
     */
    WidgetSettings widgetSettings;
    
    /**
     * The spinner reports its first selection after the adapter and the selection are set. That
     * first callback is skipped here so it does not reload the image.
     */
    private boolean mFirstItemSelected = true;
    /**
     * With a file set, the first change of the antialias or original-size box while the screen is
     * set up is ignored; onResume clears the flag, so the user's changes reload the image.
     */
    private boolean mSkipFirstCheck = true;
    
    // Class Fields
    private static final int[] sampleSizeIds = {R.string.sample_size_normal, R.string.sample_size_high};
    
    // Methods
    
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        // Runs after onCreate, so the values the user had on screen replace the ones just loaded
        // from preferences.
        super.onRestoreInstanceState(savedInstanceState);
        AppUtils.debugLog("onRestoreInstanceState", "---------------------");
        // ファイル系情報
        mFileName = savedInstanceState.getString("filename");
        mStoragePath = savedInstanceState.getString("storagepath");
        applySettings(
                        savedInstanceState.getString("name"), // widget name
                        mFileName,
                        mStoragePath,
                        savedInstanceState.getString("dispname"), // ファイルデータ表示名
                        savedInstanceState.getBoolean("flag.usename"),
                        savedInstanceState.getBoolean("flag.antialias"),
                        savedInstanceState.getBoolean("flag.orgsize"),
                        savedInstanceState.getInt("size.sample")
                     );
    }

    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        AppUtils.debugLog("onSaveInstanceState", "---------------------");
        
        // ファイル系情報
        outState.putString("filename", mFileName);
        outState.putString("storagepath", mStoragePath);

        // コントロール系情報
        outState.putString("name", nameEdit.getText().toString());
        // The button text is saved because onFileSelected writes the file's display name into the
        // select button.
        outState.putString("dispname", selectFileButton.getText().toString());

        outState.putBoolean("flag.usename", useNameBox.isChecked());
        outState.putBoolean("flag.antialias", antialiasBox.isChecked());
        outState.putBoolean("flag.orgsize", originalSizeBox.isChecked());

        // Stores the size value, not the spinner position; applySettings maps the value back to a
        // position.
        outState.putInt("size.sample", getSampleSize(sampleSizeSpinner.getSelectedItemPosition()));
    }

    @Override
    public void afterTextChanged(Editable s) 
    {
        // Updates the name label after every edit of the name box.
        setNameText(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) 
    {
    }

    /**
     * Each sample-size resource reads "label,size". This returns the part after the comma, so
     * "label,300" gives 300 and a part that is not a number gives 0. Text with no comma throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getSampleSize(int spinnerIndex)
    {
        String[] s = getString(sampleSizeIds[spinnerIndex]).split(",");
        return AppUtils.parseIntOrZero(s[1]);
    }
    
    private void updateControls()
    {
        // Save can be pressed only once an image URI is set.
        boolean saveEnabled = mFileName.length() > 0;
        findViewById(R.id.buttonSave).setEnabled(saveEnabled);
        
        // 名前の有効無効設定
        int nameVisibility = useNameBox.isChecked() ? View.VISIBLE : View.GONE; 
        // GONE hides the name label and removes its space from the layout.
        findViewById(R.id.textViewName).setVisibility(nameVisibility);
    }
    
    private void onFileSelected(Uri imageUri)
    {
        // 選択された画像ファイルのパスを取得
        mStoragePath = SelectActivity.getPathFromUri(this, imageUri);
        AppUtils.debugLog("selectedImage", mStoragePath == null ? "(null)" : mStoragePath);
        
        // The preview uses the current antialias, original-size and sample-size values. This is
        // why changing any of them calls loadFile to redraw the preview.
        WidgetImages.showWidgetImage(this, imageUri, mAppWidgetId, mImageView
                , antialiasBox.isChecked(), originalSizeBox.isChecked(), getSampleSize(sampleSizeSpinner.getSelectedItemPosition()));

        // ファイルデータ表示名取得処理
        String displayName = imageUri.toString();
        boolean pathFailed = true;
        try
        {
            Cursor c = getContentResolver().query
            (
                            imageUri,
                            null,
                            null,
                            null,
                            null
            );
            if (c != null)
            {
                // A cursor with no rows counts as a failed read.
                pathFailed = !c.moveToFirst();
                if (!pathFailed)
                {
                    int column_index = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    // Tries the columns in order: DISPLAY_NAME, then "title", then DATA.
                    if (column_index == -1)
                    { // "DISPLAY_NAME"が無ければ"title"を試す
                        column_index = c.getColumnIndex("title");
                    }
                    if (column_index == -1)
                    { // それも無ければ"_data"を試す
                        column_index = c.getColumnIndex(MediaStore.Images.Media.DATA);
                    }
                    // When none of the three columns exists, pathFailed is already false, so no
                    // toast is shown.
                    if (column_index != -1)
                    { // いずれかの列を発見した場合
                        displayName = c.getString(column_index);
                        setFileButtonText(displayName);
                    }
                }
                c.close();
            }
        }
        catch (SecurityException e)
        {   // 権限エラーは読み込み失敗として扱わない
            // A missing permission does not show the failure toast.
            pathFailed = false;
        }
        catch (Exception e)
        {
        }
        
        // The toast shows when the cursor is null, when it has no rows, or when any exception
        // other than SecurityException is thrown.
        if (pathFailed)
        {
            AppUtils.showToast(this, R.string.message_failed_read_path);
        }

        // ファイルネーム設定
        mFileName = imageUri.toString();
        AppUtils.debugLog("selectedImage", imageUri.toString() + "¥n" + mFileName + "¥n" + displayName + "¥n" + mStoragePath);
        
        // update controls
        updateControls();
    }

    // 名前表示更新
    private void setNameText(String s)
    {
        TextView nameText = findViewById(R.id.textViewName);
        nameText.setText(s);
    }


    // コントロール値設定
    private void applySettings(String name
        , String fileName, String storagePath, String dispname
        , boolean flagUseName, boolean antialias
        , boolean origSize, int sampleSize)
    {
        nameEdit.setText(name);
        setNameText(name);
        useNameBox.setChecked(flagUseName);
        // setChecked fires onCheckedChanged when the value changes. mSkipFirstCheck absorbs the
        // first such change while the screen is being set up.
        antialiasBox.setChecked(antialias);
        originalSizeBox.setChecked(origSize);
        
        // サンプルサイズ
        // If the saved size matches no entry, for example the default 400 when neither resource
        // carries it, the second entry is chosen.
        int spinnerIndex = 1;
        // Compares the saved size with each resource's value to find the matching spinner
        // position.
        for (int i = 0; i < sampleSizeIds.length; i++)
        {
            int currentSize = getSampleSize(i);
            if (currentSize == sampleSize)
            {
                spinnerIndex = i;
                break;
            }
        }
        // This fires onItemSelected, whose first call is skipped by mFirstItemSelected.
        sampleSizeSpinner.setSelection(spinnerIndex);
        
        // With an empty display name, the button keeps the text from the layout.
        if (dispname.length() > 0)
        {
            setFileButtonText(dispname);
        }
        if (fileName.length() > 0)
        {
            // An unreadable URI shows a toast and leaves the preview empty.
            if (!SelectActivity.isUriValid(this, Uri.parse(fileName), storagePath))
            {
                AppUtils.showToast(this, R.string.message_failed_read_path);
            }
            else
            {
                // The thumbnail is looked up by widget ID, not by fileName, so the preview shows
                // the image stored for this widget.
                Bitmap bmp = WidgetImages.loadThumbnail(this, mAppWidgetId);
                if (bmp != null)
                {
                    mImageView.setImageBitmap(bmp);
                }
            }
        }
        updateControls();
    }

    /**
     * Covers only the spinner and the antialias box. The original-size box and the name controls
     * stay enabled.
     */
    private void setControlsEnabled(boolean enable)
    {
        sampleSizeSpinner.setEnabled(enable);
        antialiasBox.setEnabled(enable);
    }


    /**
     * widget をリフレッシュする
     */
    final void refreshWidget()
    {
        Context context = getApplicationContext();
        // アクティブなウィジェットの個数カウントをリフレッシュ
        WidgetImages.setCurrentId(WidgetBase.countWidgets(context));
        // ウィジェットをアップデート
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The active widget count is refreshed first, then only this widget is redrawn.
        WidgetBase.updateWidget(context, appWidgetManager, mAppWidgetId);
    }

    
    private void setFileButtonText(String s)
    {
        Button button = findViewById(R.id.buttonSelectFile);
        button.setText(s);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) 
    { 
        super.onActivityResult(requestCode, resultCode, extras); 
        switch (requestCode) 
        { 
            case 0: 
                // If the picker was canceled, the current image and controls stay unchanged.
                if (resultCode == RESULT_OK)
                {
                    Uri imageUri = extras.getData();
                    onFileSelected(imageUri);
                    // Once a new image is picked, the sample size and antialias controls are
                    // enabled, even when the screen was opened from the widget.
                    setControlsEnabled(true);
                }
                break; 
        } 
    }

    private void updateWidget()
    {
        AppUtils.debugLog("WidgetSettingActivity", "updateWidget");
        // Runs WidgetSettingThread on a new thread, passing this activity to it.
        new WidgetSettingThread(this).start();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case AlertDialog.BUTTON_POSITIVE:
                // Stores the version read in needsLicense and persists it, so the dialog does not
                // return until the app version changes.
                licenseStore.acceptedVersion = mCurrentVersion;
                licenseStore.save(this);
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                // Rejecting closes the screen. For a valid widget ID, the result is still
                // RESULT_CANCELED as set in onCreate.
                finish();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Dismissing the dialog, for example with the back key, also closes the screen.
        finish();
    }

    public void onClick(View softButton)
    {
        int buttonId = softButton.getId();
        AppUtils.debugLog("onClickButton", "id:" + buttonId);
        
        switch (buttonId)
        {
            case R.id.buttonSelectFile:
                AppUtils.startImagePicker(this);
                break;

            case R.id.buttonSave:
                boolean refreshEnabled = false;
                // A widget that was just placed, and not opened from itself, loses its invalid
                // mark because setup is now complete.
                if (!mLaunchFromWidget && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                {
                    licenseStore.removeInvalidId(mAppWidgetId);
                    refreshEnabled = true;
                }
                
                widgetSettings.widgetName = ((EditText)findViewById(R.id.editTextName)).getText().toString();
                widgetSettings.fileName = mFileName;
                widgetSettings.storagePath = mStoragePath;
                widgetSettings.displayName = selectFileButton.getText().toString();
                widgetSettings.useName = useNameBox.isChecked();
                widgetSettings.antialias = antialiasBox.isChecked();
                widgetSettings.originalSize = originalSizeBox.isChecked();
                widgetSettings.samplingSize = getSampleSize(sampleSizeSpinner.getSelectedItemPosition());
                
                // The settings are written first. Then licenseStore.save persists the removed
                // invalid mark.
                widgetSettings.saveToPreferences(this, mAppWidgetId);
                licenseStore.save(this);

                // 配置ウィジェットに終了を知らせる
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                // RESULT_OK with the widget ID tells the widget host to keep the widget.
                setResult(RESULT_OK, resultValue);

                // A widget opened from itself goes through the background thread. A newly placed
                // widget is refreshed directly.
                if (!refreshEnabled)
                {
                    updateWidget();
                }
                else
                { // 無効なウィジェットIDを設定直後しかないケース
                    refreshWidget();
                }
                finish();
                break;
        }
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppUtils.debugLog("WidgetSettingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        

        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ライセンス情報取得
        licenseStore = LicenseStore.getInstance(this);

        // The dialog appears over the screen while setup continues. Only rejecting or canceling it
        // closes the screen.
        if (needsLicense())
        { // ライセンス未同意or新規インストール
            String licenseText = getResources().getString(R.string.license_text);

            // ライセンスダイアログ表示
            new AlertDialog.Builder(this)
                .setTitle(R.string.license_title)
                .setOnCancelListener(this)
                .setMessage(licenseText)
                .setPositiveButton(R.string.license_accept, this)
                .setNegativeButton(R.string.license_reject, this)
                .show();
        }
        
        // Until Save replaces it, this canceled result makes the host discard a newly placed
        // widget when the user leaves the screen.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        mLaunchFromWidget = intent.getBooleanExtra("launch.widget", false);

        // AppWidgetのIDを指定してActivityが起動された場合はAppWidgetのIDを取得
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppUtils.debugLog("onCreate != null", "mAppWidgetId:" + String.valueOf(mAppWidgetId));
        }
        else
        {
            AppUtils.debugLog("onCreate == null", "mAppWidgetId:" + String.valueOf(mAppWidgetId));
        }
        
        AppUtils.showDebugToast(this, "id:" + mAppWidgetId, Toast.LENGTH_SHORT);

        // finish does not return from onCreate, so the rest of this method still runs with the
        // invalid ID.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        else
        { // 正常にウィジェットが配置された状態
            intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_CANCELED, intent);
            // ウィジェットから起動されていなければ、IDを無効として保存
            if (!mLaunchFromWidget)
            {
                // Marked and persisted at once, so the mark survives if the process ends before
                // Save. Save then removes it.
                licenseStore.addInvalidId(mAppWidgetId);
                licenseStore.save(this);
            }
        }
        
        // Loads the stored values for this ID, or the defaults for a new widget.
        widgetSettings = new WidgetSettings(this, mAppWidgetId);
        mFileName = widgetSettings.fileName;     // 画像ファイルパス(PickerView)
        mOriginalFileName = widgetSettings.fileName;     // 画像ファイルパス(PickerView)

        setContentView(R.layout.setting);
        
        mImageView = findViewById(R.id.imageView);
        
        nameEdit = findViewById(R.id.editTextName);
        // These listeners are attached before applySettings, so setting the stored values fires
        // them, which is why the skip flags exist.
        nameEdit.addTextChangedListener(this);
        
        useNameBox = findViewById(R.id.checkBoxUseName);
        useNameBox.setOnCheckedChangeListener(this);

        antialiasBox = findViewById(R.id.checkAntiarias);
        antialiasBox.setOnCheckedChangeListener(this);

        originalSizeBox = findViewById(R.id.checkOrgSize);
        originalSizeBox.setOnCheckedChangeListener(this);

        selectFileButton = findViewById(R.id.buttonSelectFile);

        // スピナー情報設定
        sampleSizeSpinner = findViewById(R.id.spinnerSampleSize);
        ArrayAdapter<String> spinnerEntries = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        for(int i = 0; i < sampleSizeIds.length; i++)
        {
            String[] s = getString(sampleSizeIds[i]).split(",");
            // Each spinner entry shows the label part before the comma.
            spinnerEntries.add(s[0]);
        }
        spinnerEntries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sampleSizeSpinner.setAdapter(spinnerEntries);
        sampleSizeSpinner.setOnItemSelectedListener(this);

        // ウィジェットから起動された場合は、サンプルサイズとアンチエイリアスを無効にする
        setControlsEnabled(!mLaunchFromWidget);

        // コントロール設定値
        mFileName = widgetSettings.fileName;
        mStoragePath = widgetSettings.storagePath;
        applySettings(
                        widgetSettings.widgetName,
                        mFileName,
                        mStoragePath,
                        widgetSettings.displayName,
                        widgetSettings.useName,
                        widgetSettings.antialias,
                        widgetSettings.originalSize,
                        widgetSettings.samplingSize
                     );
    }

    /***********************************************
     * 以下イベント
     *
     ***********************************************/
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        if (mImageView != null)
        {
            // Clears the view's bitmap reference when the activity is destroyed.
            mImageView.setImageBitmap(null);
        }
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id)
    { // スピナー連動チェック
        if (mFirstItemSelected)
        {
            mFirstItemSelected = false;
        }
        else
        {
            // Later selections redraw the current image with the new sample size. loadFile ignores
            // an empty name.
            loadFile(mFileName);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
        
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppUtils.debugLog("WidgetSettingActivity", "onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppUtils.debugLog("WidgetSettingActivity", "onResume");
        // Setup is over, whether or not it changed a box.
        mSkipFirstCheck = false;
    }

    @Override
    public void onBackPressed()
    {
        // Only runs when a saved image existed and the user picked a different one. In that case
        // the saved controls and image are restored before the back key is handled as usual.
        if (mOriginalFileName.length() > 0)
        { // 画像に変更があれば、画像を再読み込みする
            if (mOriginalFileName.compareTo(mFileName) != 0)
            {
                applySettings(
                        widgetSettings.widgetName,
                        widgetSettings.fileName,
                        widgetSettings.storagePath,
                        widgetSettings.displayName,
                        widgetSettings.useName,
                        widgetSettings.antialias,
                        widgetSettings.originalSize,
                        widgetSettings.samplingSize
                     );
                
                // onFileSelected sets mFileName back to the original URI.
                loadFile(mOriginalFileName);
                // Starts the same background update that Save uses.
                updateWidget();
            }
        }
        
        super.onBackPressed();
    }

    private void loadFile(String filename)
    {
        // An empty name means no image has been set, so nothing is loaded.
        if (filename.length() > 0)
        {
            onFileSelected(Uri.parse(filename));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count)
    {
    }

    /**
     * Set by needsLicense and used when the license is accepted.
     */
    private int mCurrentVersion = 0;

    
    // ライセンス同意確認判定
    private boolean needsLicense()
    {
        // Starts as true, so a failed package lookup still shows the dialog.
        boolean needsLicense = true;
        
        PackageManager pm = getPackageManager();
        try
        {
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_INSTRUMENTATION);
            mCurrentVersion = info.versionCode;
            // Requires an exact match, so any different version, newer or older, asks for consent
            // again.
            if (licenseStore.acceptedVersion == mCurrentVersion)
            {
                needsLicense = false;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return needsLicense;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Only the antialias and original-size boxes reload the image. The use-name box only
        // changes label visibility through updateControls.
        switch (buttonView.getId())
        {
            case R.id.checkOrgSize:
            case R.id.checkAntiarias:
                if (mFileName.length() > 0)
                {
                    if (!mSkipFirstCheck)
                    {
                        loadFile(mFileName);
                    }
                    // Cleared after the first change, whether or not that change was skipped.
                    mSkipFirstCheck = false;
                }
        }
        updateControls();
    }
    
}
