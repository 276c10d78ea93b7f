/*
 * Runs a dialog for submitting an identity document. It loads ID types from the
 * UserIdentityService singleton, lets the user pick a type in a spinner, attach a front and a back
 * image through the system file picker, and submit both files with the value mapped to the chosen
 * type. The service is handed this fragment in onViewCreated and reports back by calling
 * setIDCardTypes, showUploadSuccessful, showError or showErrorAndDisableButtons. fileView records
 * which side a pending pick belongs to, the two path fields hold the attached files, and changing
 * the type clears them. The host must implement IdProofSubmitListener.
 */
package in.net.telneren.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import in.net.telneren.activity.CameraActivity;
import in.net.telneren.activity.R;
import in.net.telneren.services.UserIdentityService;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.IdProofPreviewDialog;
import in.net.telneren.utils.PathUtil;
import in.net.telneren.utils.TelnerenToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IdProofFragment extends DialogFragment {

    private static final int ID_PROOF_FRAGMENT                 = 5000;
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to tell which flow a
     * result belongs to.
     */
    private static final int CAMERA_CAPTURE_CODE               = 5001;
    private static final int REQUEST_CAMERA_PERMISSION         = 5002;
    private static final int REQUEST_STORAGE_WRITE_PERMISSION  = 5003;
    private static final int REQUEST_STORAGE_READ_PERMISSION   = 5004;
    private static final int FILE_REQUEST_CODE                 = 5005;

    /**
     * Limit in kilobytes: processFileSelection divides the byte length by 1024 with integer
     * division, so 10,240,000 bytes gives 10000 and passes, while 10,241,024 bytes gives 10001 and
     * is refused.
     */
    private static final int FILE_MAX_SIZE = 10000;

    /**
     * Values for fileView; result handlers treat FRONT_VIEW as front and any other value as back.
     */
    private static final int FRONT_VIEW = 1;
    private static final int BACK_VIEW  = 2;

    private Spinner idTypeSpinner;
    private Button submitButton;
    private TextView idProofTypeFront;
    private TextView idProofTypeBack;
    private Button attachFront;
    private Button attachBack;
    private RelativeLayout close;
    private RelativeLayout viewAttachedIdProofs;
    private TextView documentAttachedText;

    private RelativeLayout frontViewIdSelectedmark;
    private RelativeLayout backViewIdSelectedmark;
    private RelativeLayout frontViewCard;
    private RelativeLayout backViewCard;

    private String frontViewFilePath;
    private String backViewFilePath;
    private int fileView;

    /**
     * Starts with the placeholder "ID Card" until setIDCardTypes replaces it with the loaded type
     * names.
     */
    private List<String> idTypeList                 = new ArrayList<>();
    private String idType;

    private ArrayAdapter<String> idTypeAdaptor;
    private IdProofSubmitListener idProofSubmitListener;

    private UserIdentityService userIdentityService = UserIdentityService.getInstance();
    /**
     * Maps each displayed type name to the value sent on submit. A TreeMap keeps the keys sorted,
     * which fixes the spinner order, and putAll merges each load into what is already there.
     */
    private TreeMap<String, String> iDCardTypes     = new TreeMap<>();

    private CustomLoaderDialog loadingView;
    private Context current_context;

    /**
     * Registered in a field initializer so registration happens before the fragment starts, as the
     * activity result API requires. requestPermission uses it only on API 33 and above, and a
     * denial leads to the settings prompt.
     */
    private ActivityResultLauncher<String> request_storage_permission_launcher
            = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

                if (!isGranted) {
                    sendToSettingDialog();
                }
            }
    );
    public interface IdProofSubmitListener {
        void  onIdProofSubmit();
    }

    public static IdProofFragment newInstance(Context context) {
        IdProofFragment idProofFragment = new IdProofFragment();
        idProofFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragDialog);
        // current_context is a plain field, not a fragment argument; onAttach sets it again when the
        // system recreates the dialog.
        idProofFragment.current_context = context;
        return idProofFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return inflater.inflate(R.layout.fragment_id_proof, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setCancelable(true);

        getDialog().setCanceledOnTouchOutside(false);

        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

            }
        });

        loadingView = new CustomLoaderDialog(getContext());

        // Consume the back key so the dialog can only be closed through its buttons
        getDialog().setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);


        // Hands this instance to the singleton service so its results reach the fragment whose
        // view was just built.
        userIdentityService.setFragmentInstance(this);

        idTypeSpinner          = view.findViewById(R.id.id_type);
        submitButton           = view.findViewById(R.id.id_proof_submit);
        idProofTypeFront       = view.findViewById(R.id.id_type_front_text);
        idProofTypeBack        = view.findViewById(R.id.id_type_back_text);
        attachFront            = view.findViewById(R.id.attach_front_view);
        attachBack             = view.findViewById(R.id.attach_back_view);
        close                  = view.findViewById(R.id.close);
        viewAttachedIdProofs   = view.findViewById(R.id.view_attached_id_proofs);
        documentAttachedText   = view.findViewById(R.id.document_attached_text);
        frontViewIdSelectedmark= view.findViewById(R.id.front_view_id_selected_mark);
        backViewIdSelectedmark = view.findViewById(R.id.back_view_id_selected_mark);
        frontViewCard          = view.findViewById(R.id.front_view_card);
        backViewCard           = view.findViewById(R.id.back_view_card);


        // Selecting a type relabels both cards and drops any attached files, so files picked under
        // one type are not submitted under another. This also runs when a new adapter is set.
        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                idType = idTypeList.get(position);
                idProofTypeFront.setText(String.format("%s : Front", idType));
                idProofTypeBack.setText(String.format("%s : Back", idType));
                resetAttachedFiles();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // fileView is set after the picker is launched, but the pick result arrives later in
        // onActivityResult, by which time it names the right side.
        attachFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareFilePicker();
                fileView           = FRONT_VIEW;
            }
        });

        attachBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareFilePicker();
                fileView           = BACK_VIEW;
            }
        });

        viewAttachedIdProofs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIdProofPreview();
            }
        });

        // The same button submits or retries: its text is "Submit" after types load and "Retry"
        // after showErrorAndDisableButtons, and the retry path reloads the types.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (submitButton.getText().equals("Submit")) {
                    checkFileDataAndSubmit();
                } else {
                    getIDTypes();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // The placeholder fills the spinner while the first type request runs.
        idTypeList.add("ID Card");
        setSpinnerView(idTypeList);
        getIDTypes();
    }



    private void checkFileDataAndSubmit() {
        // Both sides are required. The type's mapped value comes from iDCardTypes, and the
        // service's answer closes the loader through its callbacks.
        if (frontViewFilePath == null || backViewFilePath == null) {
            showToastMessage("Please attach both sides of the document");
        } else {
            loadingView.show();
            userIdentityService.saveIdentityProof(new File(frontViewFilePath), new File(backViewFilePath), iDCardTypes.get(idType));
        }
    }

    private void getIDTypes() {
        loadingView.show();
        userIdentityService.getAllIDCardTypes();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Refreshes current_context on every attach, since the value set in newInstance is not
        // kept when the fragment is recreated.
        current_context = context;

        try {
            idProofSubmitListener = (IdProofSubmitListener) context;
        }catch (ClassCastException ce){
            throw new ClassCastException(context.toString()+" must implement Listener");
        }

    }

    public void showFileChooseOptions(){

        final String choose_from_gallery = "Choose from Gallery";
        final String capture_photo       = "Capture photo";
        final String cancel              = "Cancel";

        final String[] options           = {choose_from_gallery, cancel};

        // Items are matched by their label text in the switch below, so the strings in options
        // must equal the case labels.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                switch (options[item]){
                    case choose_from_gallery:

                        prepareFilePicker();

                        dialog.dismiss();
                        break;

                    case capture_photo:

                        if (ActivityCompat.checkSelfPermission(
                                getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

                        } else if (ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE_PERMISSION);

                        } else {

                            openCamera();

                        }

                        dialog.dismiss();
                        break;

                    case cancel:

                        dialog.dismiss();
                        break;
                }
            }
        });
        builder.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first grant result is checked. A camera grant moves on to asking for write
        // storage before opening the camera, and a read grant opens the picker. Any denial,
        // whatever the request, shows the settings toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CAMERA_PERMISSION:

                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE_PERMISSION);

                    }else{

                        openCamera();

                    }

                    break;
                case REQUEST_STORAGE_WRITE_PERMISSION:

                    openCamera();

                    break;

                case REQUEST_STORAGE_READ_PERMISSION:

                    filePicker();

                break;
            }

        } else {

            showToastMessage("Please goto App Settings and enable storage permission");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Any result other than OK shows a toast, with cancellation told apart from other
        // failures.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case CAMERA_CAPTURE_CODE:

                    // A camera result is read from the "photoPath" extra and stored for the side
                    // in fileView, as a picked file is.
                    if (fileView == FRONT_VIEW) {

                        frontViewFilePath = data.getStringExtra("photoPath");

                    } else {

                        backViewFilePath = data.getStringExtra("photoPath");

                    }

                    setDocumentAttachedView();

                    break;

                case FILE_REQUEST_CODE:


                    processFileSelection(data);

                    break;
            }

        } else {

            String resultMsg = "Something went wrong. Please try again.";

            if (resultCode == Activity.RESULT_CANCELED) {
                resultMsg = "Operation was cancelled";
            }

            showToastMessage(resultMsg);
        }
    }

    public void openCamera(){

        // Starts the app's CameraActivity for a result; onActivityResult reads the captured path
        // from its "photoPath" extra.
        Intent photo_capture_intent = new Intent(getActivity(), CameraActivity.class);
        photo_capture_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(photo_capture_intent, CAMERA_CAPTURE_CODE);
    }

    public void prepareFilePicker(){

        // Below Android M permissions are granted at install time, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkStoragePermission()){
                filePicker();
            }else{
                requestPermission(REQUEST_STORAGE_READ_PERMISSION);
            }

        } else {
            filePicker();
        }
    }
    private boolean checkStoragePermission() {
        boolean granted = false;

        // API 33 and above checks READ_MEDIA_IMAGES, and older versions check
        // READ_EXTERNAL_STORAGE; requestPermission asks for the same pair.
        if (Build.VERSION.SDK_INT >= 33) {

            granted = (ContextCompat.checkSelfPermission(current_context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);

        } else {

            granted = (ContextCompat.checkSelfPermission(current_context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        }

        return granted;
    }
    /**
     * On API 33 and above, request_code is not used: the result goes to the launcher callback, not
     * onRequestPermissionsResult.
     */
    private void requestPermission(int request_code) {
        if (Build.VERSION.SDK_INT >= 33) {

            request_storage_permission_launcher.launch(Manifest.permission.READ_MEDIA_IMAGES);

        } else {

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request_code);

        }
    }

    private void sendToSettingDialog() {
        // Offers the app's system details screen, opened through a "package:" URI built from
        // current_context, where the user can grant storage access by hand.
        new AlertDialog.Builder(current_context).setTitle("Alert for Permission").setMessage("Go to Settings to grant required storage permission").setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", current_context.getPackageName(), null);
                intent.setData(uri);
                current_context.startActivity(intent);
                dialog.dismiss();
            }
        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                showToastMessage("Go to settings and enable storage permission");
            }
        }).show();
    }

    private void filePicker() {
        startActivityForResult(getFileChooserIntent(), FILE_REQUEST_CODE);
    }

    private Intent getFileChooserIntent(){

        String[] mimeTypes = new String[]{"image/*"};

        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");
        fileChooserIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        return  fileChooserIntent;
    }

    public void processFileSelection(@NonNull Intent data){

        Uri fileUri = data.getData();
        String filePath = null;

        // The content URI is turned into a file path by PathUtil, and the checks below use the
        // File's name and length.
        filePath = PathUtil.getPath(current_context, fileUri);

        File selectedFile = new File(filePath);

        // Rejects names with no dot or only a leading dot (i <= 0). For example, "card.jpeg" gives
        // i = 4 and fileExt "jpeg".
        int i = selectedFile.getName().lastIndexOf('.');
        if (i <= 0) {
            showToastMessage("File must be a jpg, png or pdf format.");
            return;
        }

        String fileExtNeeded = "jpg jpeg png pdf";
        String fileExt = selectedFile.getName().substring(i+ 1);

        // The extension is looked up in the space-separated string of accepted formats.
        if (fileExtNeeded.contains(fileExt)) {

            long fileSizeInKB = (selectedFile.length() / 1024);

            if (fileSizeInKB <= FILE_MAX_SIZE){

                if (fileView == FRONT_VIEW) {

                    frontViewFilePath = filePath;

                } else {

                    backViewFilePath = filePath;

                }

                // The card for the stored side is marked and the attachment count is refreshed.
                setDocumentAttachedView();
            } else {
                showToastMessage("*File size should not be more than 10 MB");
            }
        } else {
            showToastMessage("File must be a jpg, png or pdf format.");
        }
    }

    public void showIdProofPreview() {

        // Both paths are decoded into bitmaps for IdProofPreviewDialog, built with this fragment.
        new IdProofPreviewDialog.Builder(this)
                .setFrontViewIdImg(BitmapFactory.decodeFile(frontViewFilePath))
                .setBackViewIdImg(BitmapFactory.decodeFile(backViewFilePath))
                .build();

    }

    /**
     * Returns the dialog to its no-attachment state: both paths are cleared, both cards get the
     * plain background, and the marks and preview link are hidden.
     */
    public void resetAttachedFiles() {

        frontViewFilePath = null;
        backViewFilePath  = null;

        frontViewCard.setBackgroundResource(R.drawable.background_id_proof);
        backViewCard.setBackgroundResource(R.drawable.background_id_proof);

        frontViewIdSelectedmark.setVisibility(View.GONE);
        backViewIdSelectedmark.setVisibility(View.GONE);
        viewAttachedIdProofs.setVisibility(View.GONE);

    }

    public void setDocumentAttachedView() {
        // The count comes from the non-null paths. It is 1 or 2 when reached from a pick, and only
        // 2 uses the plural text, e.g. "Documents are attached (2 of 2)".
        int attachedDocsCount = 0;
        String docString      = "";
        if (frontViewFilePath != null){
            attachedDocsCount = attachedDocsCount + 1;

            frontViewCard.setBackgroundResource(R.drawable.background_id_proof_selected);
            frontViewIdSelectedmark.setVisibility(View.VISIBLE);
        }

        if (backViewFilePath != null) {
            attachedDocsCount = attachedDocsCount + 1;

            backViewCard.setBackgroundResource(R.drawable.background_id_proof_selected);
            backViewIdSelectedmark.setVisibility(View.VISIBLE);
        }
        if (attachedDocsCount > 1) {
            docString = String.format("Documents are attached (%d of 2) ", attachedDocsCount);
        } else {
            docString = String.format("Document is attached (%d of 2) ", attachedDocsCount);
        }
        documentAttachedText.setText(docString);
        // The preview link is shown whenever this runs; resetAttachedFiles hides it again.
        viewAttachedIdProofs.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the service with the loaded types. It dismisses the loader, enables attaching with
     * the button labelled "Submit", and rebuilds the spinner from the sorted keys. The new adapter
     * triggers onItemSelected, which clears any attachments.
     */
    public void setIDCardTypes(@NonNull Map<String, String> types) {
        loadingView.dismiss();
        manageButtons(true, getResources().getColor(R.color.colorPrimary), "Submit");
        iDCardTypes.putAll(types);
        idTypeList.clear();
        // A new list built from the TreeMap keys replaces the old one, so the spinner shows names
        // in key order.
        idTypeList = new ArrayList<>(iDCardTypes.keySet());
        setSpinnerView(idTypeList);
        close.setVisibility(View.VISIBLE);

        // Storage access is requested as soon as types arrive, so the first attach tap finds it
        // granted.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !checkStoragePermission()) {
            requestPermission(REQUEST_STORAGE_READ_PERMISSION);
        }
    }

    private void setSpinnerView(List<String> spinnerItems) {
        // A new adapter is made for each list, since the list object changes in setIDCardTypes.
        idTypeAdaptor = new ArrayAdapter<>(requireActivity(), R.layout.view_id_type_spinner, spinnerItems);
        idTypeSpinner.setAdapter(idTypeAdaptor);
    }

    public void showUploadSuccessful() {
        loadingView.dismiss();
        TelnerenToast.showShort(getActivity(), String.format("Your %s is successfully submitted for verification", idType));
        // The host is told of the submission before the dialog is dismissed.
        idProofSubmitListener.onIdProofSubmit();
        getDialog().dismiss();
    }

    public void showError(String message) {
        loadingView.dismiss();
        TelnerenToast.showShort(current_context, message);
    }

    public void showErrorAndDisableButtons(String message) {
        showError(message);
        // Attaching is disabled and greyed, and the submit button is relabelled "Retry", so its
        // next click reloads the types instead of submitting.
        manageButtons(false, getResources().getColor(R.color.colorGrey), "Retry");
        close.setVisibility(View.VISIBLE);
    }

    public void manageButtons(boolean enableButtons, int color, String buttonText) {
        // Only the attach buttons are enabled or disabled; the submit button is always clickable,
        // and its text decides what a click does.
        attachFront.setEnabled(enableButtons);
        attachFront.setTextColor(color);
        attachBack.setEnabled(enableButtons);
        attachBack.setTextColor(color);
        submitButton.setText(buttonText);
    }

    public void showToastMessage(@NonNull String message) {
        TelnerenToast.showShort(current_context, message);
    }

}
