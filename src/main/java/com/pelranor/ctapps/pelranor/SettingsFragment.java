/*
 * Shows and edits the signed-in user's profile. onCreate reads the user id and role from default
 * shared preferences, and onCreateView fetches the profile from the API and fills the form. Each
 * button sends its own Volley request through the application's shared queue: profile fields go as
 * a PUT and the new password as a POST, while logout clears the stored keys and returns to the
 * home screen. Tapping the picture opens an image chooser. The chosen bitmap is JPEG-encoded to
 * Base64 and uploaded, and the returned image name is then saved against the user by a second
 * request while a progress dialog stays up.
 */
package com.pelranor.ctapps.pelranor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;

import models.ImageResponse;
import models.ResponseData;
import models.User;

import utility.ErrorHandler;

/**
 * Fragment for the profile screen; it keeps the loaded user, the form views and the upload state
 * in fields shared by its request callbacks.
 */
public class SettingsFragment extends Fragment {

    public static final String TAG = "MY MESSAGE";
    public static final String UPLOAD_KEY = "image";
    /**
     * Base64 text of the last chosen picture. The chooser callback writes it, and the upload
     * request reads it when Volley builds the request body.
     */
    private String encodedProfileImage;
    private String profileImage;
    private String uploadImageUrl;
    /**
     * Profile parsed from the last successful profile load; stays null until that response
     * arrives.
     */
    private User user;
    private TextView txtFullname;
    private EditText txtEditUserFirstname, txtEditUserLastname, txtEditUserMobile, txtEditUserEmail,txtEditUserPassword,txtEditUserPasscode;
    private ImageView imgProfile;
    private Button btnUpdateProfile, buttonChoose, buttonUpload;
    /**
     * Role read from preferences, 0 when absent. The value 2 shows the passcode field and the
     * "Driver" label; any other value is labelled "Parent".
     */
    private int userType;
    private LinearLayout layoutDriverPasscode;
    private TextView txtUserType;

    /**
     * Upload progress dialog. It is created in uploadImage and dismissed by the upload's failure
     * paths or by either callback of updateImagePath.
     */
    private ProgressDialog loading;

    private int PICK_IMAGE_REQUEST = 1;

    /**
     * Request code passed with each camera permission request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;

    /**
     * Stored user id, 0 when absent; it is sent as the id in every profile, password and image
     * request.
     */
    private int userId;
    private ImageLoader imageLoader;
    /**
     * URL of the picture last handed to the image loader.
     */
    private String  imageUri;
    /**
     * Display settings for the profile picture, built once in onCreate and reused for every load.
     */
    private DisplayImageOptions options;

    // this is the timeout in miliseconds
    private static final int MY_SOCKET_TIMEOUT_MS = 60000;

    /**
     * Attaches an empty argument bundle; the fragment takes its user from preferences, not from
     * arguments.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key yields 0, which is then used in the profile URL and in every request body.
        userId = preferences.getInt("userId", 0);
        userType = preferences.getInt("role", 0);

        // Every placeholder state (loading, empty URI, failure) shows the same driver icon. Loads
        // wait one second and are cached in memory, and the displayer rounds corners with a 300 px
        // radius, giving a circular look for typical avatar sizes.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.driver_icon)
                .showImageForEmptyUri(R.drawable.driver_icon)
                .showImageOnFail(R.drawable.driver_icon)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(1000)
                .cacheInMemory(true)
                .considerExifParams(false)
                .displayer(new RoundedBitmapDisplayer(300))
                .build();

        // Uses the process-wide loader instance.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both the passcode field and the show/hide toggle look up R.id.txtEditPasscode, so
        // editTextPasscode and txtEditUserPasscode refer to the same view.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        final Button btnParentLogout = (Button) rootView.findViewById(R.id.btnParentLogout);
        final EditText editTextPasscode = (EditText) rootView.findViewById(R.id.txtEditPasscode);
        this.imgProfile = (ImageView) rootView.findViewById(R.id.imageViewProfileImage);
        this.layoutDriverPasscode = (LinearLayout) rootView.findViewById(R.id.layoutDriverPasscode);
        // Tapping the picture starts the choose, encode and upload chain.
        this.imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();

            }
        });

        this.txtFullname = (TextView) rootView.findViewById(R.id.txtProfileName);
        this.txtUserType = (TextView) rootView.findViewById(R.id.txtUserType);
        this.txtEditUserFirstname = (EditText) rootView.findViewById(R.id.txtEditFirstname);
        this.txtEditUserLastname = (EditText) rootView.findViewById(R.id.txtEditLastname);
        this.txtEditUserMobile = (EditText) rootView.findViewById(R.id.txtEditMobile);

        this.txtEditUserPasscode = (EditText) rootView.findViewById(R.id.txtEditPasscode);
        // Hidden unless the role is 2; loadUserProfile also toggles the surrounding layout with
        // the same test.
        this.txtEditUserPasscode.setVisibility(userType == 2 ? View.VISIBLE : View.GONE);

        this.txtEditUserEmail = (EditText)rootView.findViewById(R.id.txtEditEmail);
        // Email can't be edited here, and updateProfileDetails never sends it.
        this.txtEditUserEmail.setEnabled(false);
        this.txtEditUserPassword = (EditText) rootView.findViewById(R.id.txtEditPassword);
        final Button btnShowPasscode = (Button) rootView.findViewById(R.id.btnShowPasscode);
        btnShowPasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle tests the exact combined value. Masked text (PASSWORD|CLASS_TEXT)
                // becomes the visible-password variation and the label turns to "hide". Any other
                // value, the visible state included, returns to masked with the label "show".
                int inputType = editTextPasscode.getInputType();
                if (inputType == (InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT)) {
                    editTextPasscode.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    btnShowPasscode.setText("hide");
                } else {
                    editTextPasscode.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                    btnShowPasscode.setText("show");
                }
            }
        });

        this.btnUpdateProfile = (Button) rootView.findViewById(R.id.btnUpdate);
        this.btnUpdateProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current form contents; no client-side validation runs first.
                updateProfileDetails();
            }
        });

        final Button btnChangePassword = (Button)rootView.findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

        btnParentLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removes the six login keys and applies the change asynchronously. The next
                // screen starts without waiting for the write to finish.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("userId");
                editor.remove("firstname");
                editor.remove("lastname");
                editor.remove("email");
                editor.remove("profileImage");
                editor.remove("role");
                editor.apply();
                Intent homeIntent = new Intent(view.getContext(), HomeActivity.class);
                // Skipped when the fragment is already detached, since there is no activity to
                // start from or finish.
                if (getActivity() != null) {
                    getActivity().startActivity(homeIntent);
                    getActivity().finish();

                }
            }
        });

        // Fires after all views are bound because the response callback writes straight into them.
        loadUserProfile(userId);

        return rootView;
    }

    /**
     * Requests the camera permission, then shows the chooser dialog right away without waiting for
     * the permission result. The dialog's callback encodes the picked bitmap and starts the
     * upload.
     */
    private void showFileChooser() {

        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CAMERA},
                MY_PERMISSIONS_REQUEST_CAMERA);

        // The check reads the contacts permission, and when it isn't granted the camera permission
        // is requested a second time.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }


        ChooseImageDialogFragment chooseImageDialogFragment = new ChooseImageDialogFragment();
        chooseImageDialogFragment.setOnSelectImageListener(new ChooseImageDialogFragment.SelectImageListener() {
            @Override
            public void onSelectImage(Bitmap productImage) {
                // Stores the picture before uploadImage runs, because the request reads this field
                // when building its body.
                encodedProfileImage = getStringImage(productImage);
                uploadImage();
            }
        });
        chooseImageDialogFragment.show(getFragmentManager(), "dialog");

    }

    /**
     * Compresses at JPEG quality 100 and encodes with Base64.DEFAULT, which wraps the output with
     * line breaks. A larger bitmap therefore yields a proportionally longer form field.
     */
    private String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }


    /**
     * First step of the picture change. It posts the Base64 picture as the form field "image", and
     * on a true status it records the returned name with updateImagePath and shows the new
     * picture.
     */
    private void uploadImage(){
        // Paths are appended straight onto the apiUrl resource string, here and in every other
        // request.
        final String uploadUrl = getString(R.string.apiUrl) + "image/upload";
        // The dialog is non-cancelable, so it blocks until a callback dismisses it.
        loading = ProgressDialog.show(getActivity(),"Uploading...","Please wait...",false,false);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, uploadUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        ImageResponse responseData = gson.fromJson(response, ImageResponse.class);
                        // On success the dialog stays open; updateImagePath dismisses it when its
                        // own request finishes.
                        if(responseData.isStatus()) {
                            updateImagePath(responseData.getImageName());
                            // The picture is requested at size 300, e.g. a name "a.jpg" gives
                            // apiUrl + "image/show/a.jpg/300". It is shown without waiting for the
                            // name to be saved.
                            imageUri = getString(R.string.apiUrl) + "image/show/" +  responseData.getImageName() + "/300";
                            imageLoader.displayImage(imageUri, SettingsFragment.this.imgProfile, options);

                        } else {
                            loading.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loading.dismiss();

                        volleyError.printStackTrace();
                        // Only 403 and 500 responses that carry a body show the server's "error"
                        // text; other codes and timeouts just print the stack trace.
                        NetworkResponse response = volleyError.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 403: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                                case 500: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                            }

                        }
                    }
                }){
            // Hashtable rejects null values, so a null picture string would throw when the body is
            // built.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String,String> params = new Hashtable<>();

                //Adding parameters
                params.put(UPLOAD_KEY, encodedProfileImage);

                //returning parameters
                return params;
            }
        };


        // Allows 60 seconds per attempt with zero retries (backoff multiplier 1), so a slow upload
        // fails once instead of being posted again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 0, 1.0f));

        //Adding request to the queue
        PelranorApplication.getInstance().addToRequestQueue(stringRequest, "Image");

    }

    /**
     * Second step of the picture change: a PUT linking the uploaded file name to the user id. Both
     * outcomes close the upload dialog.
     */
    private void updateImagePath(final String imageName){
        String uploadUrl = getString(R.string.apiUrl) + "user/profile/image";
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, uploadUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loading.dismiss();
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        ResponseData responseData = gson.fromJson(response, ResponseData.class);
                        // A false status closes the dialog with no message.
                        if (responseData.isStatus()) {
                            Toast.makeText(getContext(), responseData.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loading.dismiss();
                        volleyError.printStackTrace();
                        NetworkResponse response = volleyError.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 403: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                                case 500: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                            }

                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String,String> params = new Hashtable<>();

                //Adding parameters
                params.put("user_id", String.valueOf(userId));
                // A null name from the upload response would make Hashtable throw here.
                params.put("image_name", imageName);

                //returning parameters
                return params;
            }
        };

        PelranorApplication.getInstance().addToRequestQueue(stringRequest, "Image");

    }

    /**
     * GETs apiUrl + "users/{id}/profile" (id 42 gives ".../users/42/profile") and maps its "data"
     * object onto User. It then fills the picture, headline and form fields.
     */
    private void loadUserProfile(final int userId) {

        String userProfileUrl = String.format("%susers/%d/profile", getString(R.string.apiUrl), userId);
        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET, userProfileUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new GsonBuilder().create();

                            JsonParser jsonParser = new JsonParser();

                            // Malformed JSON or a missing "data" object throws here and is caught
                            // below, so the form simply stays empty.
                            JsonObject responseObject = jsonParser.parse(response).getAsJsonObject();
                            JsonObject userJsonObject = responseObject.getAsJsonObject("data");
                            user = gson.fromJson(userJsonObject, User.class);
                            // With a null image path the URL contains the text "null"; the loader
                            // then shows the fail placeholder.
                            imageUri = getString(R.string.apiUrl) + "image/show/" + user.getProfileImagePath() + "/300";

                            imageLoader.displayImage(imageUri, imgProfile, options);

                            // The headline reads "First, Last", e.g. "Ann, Lee".
                            txtFullname.setText(user.getFirstname() + ", " + user.getLastname());
                            txtUserType.setText(userType == 2 ? "Driver" : "Parent");
                            txtEditUserFirstname.setText(user.getFirstname());
                            txtEditUserLastname.setText(user.getLastname());
                            txtEditUserMobile.setText(user.getMobileNumber());
                            layoutDriverPasscode.setVisibility(userType == 2 ? View.VISIBLE : View.GONE);
                            // The passcode is filled for every role, even when its layout is
                            // hidden.
                            txtEditUserPasscode.setText(user.getPasscode());
                            txtEditUserEmail.setText(user.getEmail());

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures only log; the form keeps whatever it showed before.
                error.printStackTrace();
            }
        });

        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Invoice");

    }

    /**
     * PUTs the edited profile fields, keyed by the stored user id. A toast appears only when the
     * response status is true.
     */
    private void updateProfileDetails() {

        String uploadUrl = getString(R.string.apiUrl) + "user/profile/update";
        StringRequest stringRequest = new StringRequest(Request.Method.PUT, uploadUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        ResponseData responseData = gson.fromJson(response, ResponseData.class);
                        if (responseData.isStatus()) {
                            Toast.makeText(getContext(), responseData.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        NetworkResponse response = volleyError.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 403: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                                case 500: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                            }

                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String,String> params = new Hashtable<>();

                //Adding parameters
                params.put("id", String.valueOf(userId));
                params.put("firstname", txtEditUserFirstname.getText().toString());
                params.put("lastname", txtEditUserLastname.getText().toString());
                // Sent for every role; for non-drivers it carries the hidden field's loaded text.
                params.put("passcode", txtEditUserPasscode.getText().toString());
                params.put("mobileNumber", txtEditUserMobile.getText().toString());

                //returning parameters
                return params;
            }
        };
        PelranorApplication.getInstance().addToRequestQueue(stringRequest, "Profile");

    }

    /**
     * POSTs the user id with the password field's text; empty text is sent as is.
     */
    private void changePassword(){
        final String changePasswordUrl = getString(R.string.apiUrl) + "password/change";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, changePasswordUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        ResponseData responseData = gson.fromJson(response, ResponseData.class);
                        // A false status ends silently, with no toast.
                        if (responseData.isStatus()) {
                            Toast.makeText(getContext(), responseData.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        volleyError.printStackTrace();
                        NetworkResponse response = volleyError.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 403: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                                case 500: {
                                    String errorMsg = ErrorHandler.trimMessage(new String(response.data), "error");
                                    if (errorMsg != null) {
                                        ErrorHandler.displayMessage(errorMsg, getContext());
                                    }
                                }
                                break;
                            }

                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String,String> params = new Hashtable<>();

                //Adding parameters
                params.put("id",  String.valueOf(userId));
                params.put("password",  txtEditUserPassword.getText().toString());

                //returning parameters
                return params;
            }
        };

        PelranorApplication.getInstance().addToRequestQueue(stringRequest, "Password");

    }
}
