/*
 * Shows and edits the signed-in user's profile (name, email, mobile number, city, gender and
 * photo), reading the starting values from the app's private preferences file. Name and email
 * edits pass local validation first and are then handed to the shared UserService instance along
 * with the loader dialog. The service receives this activity through setActivityInstance, and the
 * public show* methods restart the screen or report errors. A new photo goes through a
 * read-storage permission check, the system gallery and compressImage, and the JPEG path it
 * returns is saved under "telneren_profilePhoto". City and gender come back from dialog fragments
 * through the listener callbacks.
 */
package in.net.telneren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import de.hdodenhof.circleimageview.CircleImageView;

import in.net.telneren.fragment.CitySelectFragment;
import in.net.telneren.fragment.GenderSelectFragment;
import in.net.telneren.services.UserService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * The Google API client callbacks have empty bodies; only the city and gender listener callbacks
 * do any work.
 */
public class ProfileActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CitySelectFragment.CitySelectListener,GenderSelectFragment.GenderSelectListener {
    TextView name,mobileNumberField,emailtext,passwordField;

    EditText emailField,editBoxNameField;
    /**
     * The pencil icons switch a row into edit mode, and each save icon is shown only while its row
     * is editable.
     */
    ImageView editNameField,editEmailField, saveNameField, editPasswordField, saveEmailField, editGender,editCity;
    private CircleImageView profileImage;
    RelativeLayout backButtonField;
    ImageButton imageButton;
    /**
     * oldName is the name loaded at creation, used by validateName to reject unchanged input.
     */
    String oldName,qrCode;
    /**
     * Both come from intent extras and default to false when absent; together they decide where
     * back navigation goes.
     */
    Boolean rideExists,fromTutorial;
    CustomLoaderDialog loadingView;
    /**
     * Snapshot of the stored email, compared by validateEmail to detect an unchanged value.
     */
    String oldEmail = null;
    TextView city;
    private TextView profileGender;
    private SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    private String displayName;
    private String email;
    /**
     * Request code 3 tags the gallery pick result, 4 a permission request followed by the gallery,
     * and 5 a permission request followed by showing the stored photo.
     */
    private static final int RESULT_LOAD_IMAGE = 3;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_1 = 4;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_2 = 5;
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Must start with a letter and then allow only letters and spaces, so "Ann Lee" passes while
     * "Ann2" and " Ann" fail.
     */
    String NAME_PATTERN = "^[a-zA-Z]+[ a-zA-Z]*$";
    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        name = findViewById(R.id.profile_name_text);
        emailtext = findViewById(R.id.profile_email_text);
        emailField = findViewById(R.id.profile_email);
        mobileNumberField = findViewById(R.id.profile_mobileno);
        passwordField = findViewById(R.id.profile_password);

        rideExists = getIntent().getBooleanExtra("EXTRA_RIDE_EXISTS",false);
        fromTutorial = getIntent().getBooleanExtra("EXTRA_FROM_TUTORIAL",false);
        editNameField = findViewById(R.id.profile_editname);
        saveNameField = findViewById(R.id.profile_savename);
        editEmailField = findViewById(R.id.profile_editemail);
        saveEmailField  = findViewById(R.id.profile_savemail);
        editPasswordField = findViewById(R.id.profile_editpassword);
        backButtonField = findViewById(R.id.profile_back);
        imageButton=findViewById(R.id.imageButton);
        editCity=findViewById(R.id.profile_editcity);
        editGender=findViewById(R.id.profile_editgender);
        city=findViewById(R.id.userCity);
        profileGender=findViewById(R.id.profile_gender);

        editBoxNameField = findViewById(R.id.profile_name);
        // Both text fields start read-only; only the pencil icons enable them.
        editBoxNameField.setEnabled(false);
        emailField.setEnabled(false);
        userService = UserService.getInstance();
        userService.setActivityInstance(this);
        loadingView = new CustomLoaderDialog(this);
        rideExists = getIntent().getBooleanExtra("EXTRA_RIDE_EXISTS",false);
        InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
        // The same preferences file is reopened by onActivityResult, updateProfileImage and
        // selectedGender; each missing key shows as an empty string here.
        sharedPreferences = getSharedPreferences("in.net.telneren", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editBoxNameField.setText(sharedPreferences.getString("telneren_displayName", ""));
        emailField.setText(sharedPreferences.getString("telneren_email", ""));
        mobileNumberField.setText(sharedPreferences.getString("telneren_mobileNo", ""));
        // The password is never read; a fixed mask stands in for it.
        passwordField.setText("******");
        city.setText(sharedPreferences.getString("userCity", ""));
        profileGender.setText(sharedPreferences.getString("userGender", ""));
        oldEmail = sharedPreferences.getString("telneren_email", "");
        emailField.setText(oldEmail);
        oldName = sharedPreferences.getString("telneren_displayName", "");
        editBoxNameField.setText(oldName);
        String gender=sharedPreferences.getString("userGender","");
        // Placeholder avatar: "Male" selects the boy image, any other non-empty value selects the
        // girl image, and an empty value keeps the layout default.
        if(gender!=null&&!gender.equals("")){
            profileImage = findViewById(R.id.profile_image);
            if(gender.equals("Male"))
                profileImage.setImageResource(R.drawable.profile_image_boy);
            else
                profileImage.setImageResource(R.drawable.profile_image_girl);
        }

        backButtonField.setOnClickListener(v -> onBackPressed());

        // Entering name edit first returns the email row to read-only, so only one field is
        // editable at a time.
        editNameField.setOnClickListener(v -> {
            toggleEmailField();
            emailtext.setText(sharedPreferences.getString("telneren_empEmail", ""));
            if(imm != null){
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            editNameField.setVisibility(View.INVISIBLE);
            editBoxNameField.setEnabled(true);
            // Places the cursor after the last character, e.g. index 4 for a four-letter name.
            int pos = editBoxNameField.getText().length();
            editBoxNameField.requestFocus();
            editBoxNameField.setSelection(pos);
            editBoxNameField.setCursorVisible(true);
            emailField.setEnabled(false);
            saveNameField.setVisibility(View.VISIBLE);
            emailField.setVisibility(View.VISIBLE);

        });


        // Trims the input and validates it; on success the loader is shown and the update goes to
        // UserService, on failure the row returns to read-only display.
        saveNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayName = editBoxNameField.getText().toString().trim();
                // toggleSoftInput flips the keyboard state, closing it if it is open.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                if (validateName(displayName, oldName, editBoxNameField)) {
                    loadingView.show();
                     userService.updateDispalyName(displayName.trim(),rideExists,loadingView,qrCode);
                } else {
                    editNameField.setVisibility(View.VISIBLE);
                    editBoxNameField.setEnabled(false);
                    saveNameField.setVisibility(View.INVISIBLE);
                }
            }
            public void onBackPressed() {
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(intent);
            }
        });


        // Same flow as saving the name; the field itself is passed along so an error can be shown
        // on it via showEmailError.
        saveEmailField.setOnClickListener(v -> {
            email = emailField.getText().toString().trim();
            if (validateEmail(email, oldEmail, emailField)) {
                loadingView.show();
                userService.updateUserEmail(email,emailField,rideExists,loadingView,qrCode);

            } else {
                editEmailField.setVisibility(View.VISIBLE);
                emailField.setEnabled(false);
                saveEmailField.setVisibility(View.INVISIBLE);
            }
        });

        // 1 = choose a new image from the gallery
        imageButton.setOnClickListener(v -> validateStoragePermission(1));

        // Mirrors name edit: the name row is reset first, then the email field is enabled with the
        // cursor at its end.
        editEmailField.setOnClickListener(v -> {
            toggleNameField();
            name.setText(sharedPreferences.getString("telneren_empName", ""));
            if(imm != null){
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            editEmailField.setVisibility(View.INVISIBLE);
            emailField.setEnabled(true);
            int pos = emailField.getText().length();
            emailField.requestFocus();
            emailField.setSelection(pos);
            emailField.setCursorVisible(true);
            editBoxNameField.setEnabled(false);
            saveEmailField.setVisibility(View.VISIBLE);
        });
        // Finishing before starting the password screen keeps this activity off the back stack,
        // and rideExists travels along in the extra.
        editPasswordField.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), PasswordChangeActivity.class);
            intent.putExtra("EXTRA_RIDE_EXISTS",rideExists);
            finish();
            startActivity(intent);
        });
        editCity.setOnClickListener(view -> showCityDialog());
        editGender.setOnClickListener(view -> showGenderDialog());
    }

    /**
     * Restores the email row to its read-only state with the pencil visible and no cursor.
     */
    public void toggleEmailField(){
        editEmailField.setVisibility(View.VISIBLE);
        emailField.setVisibility(View.VISIBLE);
        saveEmailField.setVisibility(View.INVISIBLE);
        emailField.setEnabled(false);
        emailField.setActivated(false);
        emailField.setCursorVisible(false);
    }

    /**
     * Sends a DONE editor action to the name box before disabling it and returns the row to
     * read-only display.
     */
    public void toggleNameField(){
        editNameField.setVisibility(View.VISIBLE);
        editBoxNameField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editBoxNameField.setVisibility(View.VISIBLE);
        saveNameField.setVisibility(View.INVISIBLE);
        editBoxNameField.setEnabled(false);
        editBoxNameField.setActivated(false);
    }



    /**
     * Checks run in order: empty, unchanged (toast only, no field error), pattern, then length, so
     * "Ann Marie Christopher Lee" (25 characters) passes the pattern but fails the 20-character
     * limit.
     */
    private boolean validateName(String displayName, String oldName, EditText view) {
        if (displayName.length() == 0) {
            view.setError("Name is required");
            view.requestFocus();
            return false;
        } else if (displayName.equals(oldName)) {
            showToastMessage("No changes made to update");
            return false;
        } else if (!Pattern.matches(NAME_PATTERN, displayName)) {
            view.setError("Numeric and special charecters not allowed");
            view.requestFocus();
            return false;
        } else if (displayName.length() > 20) {
            view.setError("Maximum 20 charecters allowed");
            view.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Length is checked before the pattern, so a 257-character input reports the 256 limit without
     * reaching the regex.
     */
    private boolean validateEmail(String email, String oldEmail, EditText view) {
        if (email.length() == 0) {
            view.setError("Email is required");
            view.requestFocus();
            return false;
        } else if (email.equals(oldEmail)) {
            showToastMessage("No changes made to update");
            return false;
        } else if (email.length() > 256) {
            view.setError("Maximum 256 charecters allowed");
            view.requestFocus();
            return false;
        } else if (!Pattern.matches(EMAIL_PATTERN, email)) {
            view.setError("Invalid email");
            view.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Starts a fresh ProfileActivity carrying rideExists so the screen is rebuilt from
     * preferences; fromTutorial is not passed and defaults to false there.
     */
    public void showEmailIdUpdated(boolean rideExists, String eMail) {
        showToastMessage("E-mail updated successfully");
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("EXTRA_RIDE_EXISTS",rideExists);
        startActivity(intent);
    }

    /**
     * Same restart as after an email update, carrying only rideExists.
     */
    public void showDisplayNameUpdated(boolean rideExists, String displayName) {
        showToastMessage("Name updated successfully");
        Intent intent = new Intent(this,ProfileActivity.class);
        intent.putExtra("EXTRA_RIDE_EXISTS",rideExists);
        startActivity(intent);
    }

    /**
     * Opens the system picker over external images; the choice comes back in onActivityResult with
     * code 3.
     */
    public void showGalleryView() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or any other request code leaves the current photo untouched.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {
                profileImage = findViewById(R.id.profile_image);
                Uri selectedImage = data.getData();
                // A null path means the JPEG could not be written, so nothing is stored.
                String compressedImagePath=compressImage(selectedImage.toString());
                if (compressedImagePath == null) {
                    showToastMessage("Unable to save the photo");
                    return;
                }
                sharedPreferences=getSharedPreferences("in.net.telneren", MODE_PRIVATE);
                sharedPreferences.edit().putString("telneren_profilePhoto", compressedImagePath).apply();
                // The stored value is a plain absolute file path, parsed into a URI for the image
                // view.
                Uri compressedImageUri = Uri.parse(compressedImagePath);
                profileImage.setImageURI(compressedImageUri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks both the grant result and the current permission before going on: code 4 opens
        // the gallery, code 5 shows the stored photo.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showGalleryView();
                }
                break;
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    updateProfileImage();
                }
                break;
        }

    }

    // imageRequest: 1 = choose a new image, otherwise show the stored one
    private void validateStoragePermission(int imageRequest) {
        // With permission granted, request 1 opens the gallery and any other value shows the
        // stored photo; without it, only request 1 asks for permission, so other requests do
        // nothing.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if(imageRequest == 1)
                showGalleryView();
            else updateProfileImage();
        } else {
            if(imageRequest == 1) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_1);
            }
        }

    }

    /**
     * Does nothing when no photo path has been saved yet.
     */
    private void updateProfileImage() {
        sharedPreferences = getSharedPreferences("in.net.telneren", MODE_PRIVATE);
        String profilePhoto = sharedPreferences.getString("telneren_profilePhoto", null);
        if (profilePhoto != null) {
            profileImage = findViewById(R.id.profile_image);
            Uri profileImageUri = Uri.parse(profilePhoto);
            profileImage.setImageURI(profileImageUri);
        }
    }

    /**
     * Writes a downscaled, orientation-corrected JPEG copy of the picked image and returns its
     * absolute file path, or null when the copy cannot be written. The result fits within 612 wide
     * by 816 high and keeps the source aspect ratio.
     */
    public String compressImage(String imageUri) {
        // A content URI is resolved to a file path through getRealPathFromURI, because
        // BitmapFactory.decodeFile needs a path.
        String filePath = getRealPathFromURI(imageUri);
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;
        // Only the header is read here, filling outWidth and outHeight for the sizing below.
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
//      max Height and width values of the compressed image is taken as 816x612
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        // maxRatio is 612/816 = 0.75, the width-to-height shape of the bounding box.
        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;
//      width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A 1000×4000 image (ratio 0.25) is bound by height: 816 high and 204 wide; a
            // 4000×3000 image (ratio 1.33) is bound by width: 612 wide and 459 high; a 3000×4000
            // image matches 0.75 exactly and becomes 612×816; images already inside the box keep
            // their size.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }
//      setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;
//      this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Gives the decoder a 16 KB scratch buffer.
        options.inTempStorage = new byte[16 * 1024];
        try {
//          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        try {
            // The target canvas is allocated at exactly the computed output size.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        // outWidth and outHeight now hold the sampled decode size, so these ratios cover only the
        // scaling left after sampling, e.g. 612 / 1000 = 0.612.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        // Scaling about the canvas centre while drawing the bitmap centred on that same point
        // makes the scaled image fill the canvas exactly.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The filter flag smooths the downscale instead of using nearest-pixel sampling.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
//      check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            // A missing orientation tag reads as undefined, leaving the matrix as identity and the
            // image unrotated.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);

            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);

            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);

            }
            // A 90 or 270 rotation swaps the dimensions, so a 612×816 bitmap is saved as 816×612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream out = null;
        String filename = getFilename();
        try {
            out = new FileOutputStream(filename);
//          write the compressed bitmap at the destination specified by filename.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return filename;

    }

    /**
     * Builds a path under MyFolder/Images in external storage, creating the folders if needed; the
     * file name is the current millisecond clock value plus ".jpg".
     */
    public String getFilename() {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "MyFolder/Images");
        if (!file.exists()) {
            file.mkdirs();
        }
        return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");

    }

    /**
     * A null cursor, as with a plain file URI, falls back to the URI's own path; otherwise the
     * DATA column of the first row gives the file path.
     */
    private String getRealPathFromURI(String contentURI) {
        Uri contentUri = Uri.parse(contentURI);
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(index);
        }
    }

    /**
     * Takes the smaller of the rounded height and width ratios, then raises the factor until the
     * decoded pixel count is at most twice the requested count; a 4000×3000 image asked for at
     * 612×459 gives round(6.54) = 7 for both ratios, and 12,000,000 / 49 ≈ 244,898 is under the
     * 561,816 cap, so 7 is returned.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
//      Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

//          Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Unless opened from the tutorial, the ride screen (when a ride exists) or the map screen is
     * started first; super then finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if(!fromTutorial) {
            if (rideExists) {
                Intent intent = new Intent(getApplicationContext(), RideActivity.class);
                startActivity(intent);
            } else

                startActivity(new Intent(getApplicationContext(), MapsActivity.class));
        }
        super.onBackPressed();
    }


    /**
     * Results return through selectedCity; the fragment tag only names the dialog in the fragment
     * manager.
     */
    public void showCityDialog() {
        FragmentManager fm = getSupportFragmentManager();
        CitySelectFragment citySelectFragment = CitySelectFragment.newInstance();
        citySelectFragment.show(fm, "fragment_edit_name");
    }

    public void showGenderDialog() {
        FragmentManager fm = getSupportFragmentManager();
        GenderSelectFragment genderSelectFragment = GenderSelectFragment.newInstance();
        genderSelectFragment.show(fm, "edit_gender");
    }

    @Override
    public void selectedCity(String city, boolean invalidSelection) {
        this.city.setText(city);
    }


    @Override
    public void selectedGender(String gender) {
        profileGender.setText(gender);
        String profilePhoto = sharedPreferences.getString("telneren_profilePhoto", null);
        if (profilePhoto != null) {
            validateStoragePermission(2);
        }
        else {
            String savedGender = sharedPreferences.getString("userGender", "");
            if (savedGender != null && !savedGender.equals("")) {
                profileImage = findViewById(R.id.profile_image);
                if (savedGender.equals("Male"))
                    profileImage.setImageResource(R.drawable.profile_image_boy);
                else
                    profileImage.setImageResource(R.drawable.profile_image_girl);
            }
        }
    }

    public void showError(String message) {
        showToastMessage(message);
    }

    /**
     * Focuses the field before setting its error so the error popup is shown on it.
     */
    public void showEmailError(String message, EditText view) {
        view.requestFocus();
        view.setError(message);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from staying attached to a destroyed activity.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Every message on this screen goes through this short toast.
     */
    public void showToastMessage(String message){
        TelnerenToast.showShort(this,message);
    }
}
