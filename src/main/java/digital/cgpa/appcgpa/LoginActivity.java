/*
 * Runs the sign-in screen: it checks the username and password locally, posts them as a form to
 * the login endpoint, and on success stores the session and opens either the password-change
 * screen or the dashboard. Network monitoring, a connected or offline banner, and a one-off server
 * reachability probe start in onCreate next to the form setup. Two preference files are written:
 * LoginPrefs holds the remembered username, the remember-me flag and a copy of uid and role, and
 * UserSession holds the full session. onCreate must build the connectivity service, HTTP client
 * and executor before the monitoring and probe steps that use them.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Keys into the LoginPrefs file; handleLoginSuccess also writes user_uid and user_role into
     * this same file.
     */
    private static final String PREF_NAME = "LoginPrefs";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_REMEMBER = "remember_me";

    // API Base URL
    private static final String API_BASE_URL = "https://campus-portal.example/app-api/";
    private static final String LOGIN_ENDPOINT = "LoginAPI.php";

    // UI Components
    private ViewGroup rootLayout;
    private LinearLayout networkBanner;
    private TextView networkStatusText;
    private TextInputLayout usernameInputLayout;
    private TextInputLayout passwordInputLayout;
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private LinearLayout usernameErrorLayout;
    private LinearLayout passwordErrorLayout;
    private TextView usernameErrorText;
    private TextView passwordErrorText;
    private CheckBox rememberMeCheckbox;
    private Button loginButton;
    private TextView appVersionText;

    // Shared Preferences
    private SharedPreferences sharedPreferences;

    // Network
    private ConnectivityManager connectivityManager;
    /**
     * Kept as a field so onDestroy can unregister the same callback instance that was registered.
     */
    private NetworkCallback networkCallback;

    // HTTP Client
    private OkHttpClient httpClient;
    /**
     * Three worker threads, though only checkServerConnectivity submits work to this pool.
     */
    private ExecutorService executorService;
    // Runs the connected banner's auto-hide, so a later offline warning can cancel it
    private final Handler bannerHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Order matters: the listeners are attached before loadSavedCredentials, so a restored
        // username also passes through the username text watcher. The networking objects exist
        // before monitoring and the server probe use them.
        initializeViews();
        setupAppVersion();
        initializeNetworking();
        initializePreferences();
        setupListeners();
        setupNetworkMonitoring();
        checkServerConnectivity();
        setupTouchToHideKeyboard();

        loadSavedCredentials();
    }

    private void initializeViews() {
        // The window's content root, used as the surface that catches taps outside the input
        // fields.
        rootLayout = findViewById(android.R.id.content);
        networkBanner = findViewById(R.id.networkBanner);
        networkStatusText = findViewById(R.id.networkStatusText);
        usernameInputLayout = findViewById(R.id.usernameInputLayout);
        passwordInputLayout = findViewById(R.id.passwordInputLayout);
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        usernameErrorLayout = findViewById(R.id.usernameErrorLayout);
        passwordErrorLayout = findViewById(R.id.passwordErrorLayout);
        usernameErrorText = findViewById(R.id.usernameErrorText);
        passwordErrorText = findViewById(R.id.passwordErrorText);
        rememberMeCheckbox = findViewById(R.id.rememberMeCheckbox);
        loginButton = findViewById(R.id.loginButton);
        appVersionText = findViewById(R.id.app_version_text);
    }

    private void initializeNetworking() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A connection that takes more than 10 seconds, or a read that is silent for more than 15,
        // fails the call and routes it to onFailure.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        executorService = Executors.newFixedThreadPool(3);
    }

    private void initializePreferences() {
        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    private void setupTouchToHideKeyboard() {
        // Consumes a press only when it dismisses the keyboard from one of the two fields. Any
        // other touch returns false so normal handling goes on.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null &&
                            (currentFocus == usernameEditText || currentFocus == passwordEditText)) {
                        hideKeyboard();
                        currentFocus.clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            // Uses the window token of the focused view. If nothing has focus, the keyboard is
            // left as it is.
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    private void setupListeners() {
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText calls made below and by
                // loadSavedCredentials.
                String text = s.toString();

                // Auto-append @campus-portal.example when @ is typed and not already present
                if (text.contains("@") && !text.endsWith("@campus-portal.example")) {
                    // Extract the part before @
                    int atIndex = text.indexOf("@");
                    // Uses the first @ only. For example, typing "ali@" keeps "ali" and appends
                    // the suffix, and any later change to the text after the @ is replaced by the
                    // same suffix.
                    String username = text.substring(0, atIndex);

                    // Set the text with the domain appended
                    String newText = username + "@campus-portal.example";
                    // setText calls onTextChanged again, but the new text already ends with the
                    // suffix, so the second pass leaves it alone and there is no loop.
                    usernameEditText.setText(newText);
                    usernameEditText.setSelection(newText.length());
                }

                // Clear error when user starts typing
                if (usernameErrorLayout.getVisibility() == View.VISIBLE) {
                    clearUsernameError();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clear error when user starts typing
                if (passwordErrorLayout.getVisibility() == View.VISIBLE) {
                    clearPasswordError();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        loginButton.setOnClickListener(v -> performLogin());
    }

    private void setupNetworkMonitoring() {
        networkCallback = new NetworkCallback();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // A request with several transport types matches a network that has any one of them, so
        // either Wi-Fi or cellular with internet counts.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        // Callbacks arrive on a system thread, which is why showNetworkBanner moves its work to
        // the UI thread.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);

        // Check initial state
        checkNetworkStatus();
    }

    /**
     * Reads the current default network directly rather than waiting for a callback. It reports
     * offline when there is no network or the network lacks the internet capability.
     */
    private void checkNetworkStatus() {
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            showNetworkBanner(false);
        } else {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                showNetworkBanner(true);
            } else {
                showNetworkBanner(false);
            }
        }
    }

    /**
     * Safe to call from any thread. The connected banner hides itself after 2000 ms through
     * bannerHandler, while the offline banner stays until a later connected event.
     */
    private void showNetworkBanner(boolean isConnected) {
        runOnUiThread(() -> {
            if (isConnected) {
                networkBanner.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
                networkStatusText.setText("Connected to internet");
                networkBanner.setVisibility(View.VISIBLE);

                // Auto-hide after 2 seconds
                bannerHandler.postDelayed(() -> {
                    networkBanner.setVisibility(View.GONE);
                }, 2000);
            } else {
                networkBanner.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
                networkStatusText.setText("No internet connection");
                networkBanner.setVisibility(View.VISIBLE);
                // A pending auto-hide from an earlier connection must not hide this warning
                bannerHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * The executor thread only enqueues the call, and OkHttp then runs it on its own threads. Any
     * HTTP response, whatever its status code, counts as reachable and shows a toast, while a
     * failure shows nothing.
     */
    private void checkServerConnectivity() {
        executorService.execute(() -> {
            try {
                Request request = new Request.Builder()
                        .url("https://campus-portal.example:443")
                        .head()
                        .build();

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Server unreachable
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        runOnUiThread(() ->
                                Toast.makeText(LoginActivity.this,
                                        "Connected to campus-portal.example server", Toast.LENGTH_SHORT).show()
                        );
                        // Closing the response releases its connection, because the body is never
                        // read.
                        response.close();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void loadSavedCredentials() {
        // With no stored value the box starts checked, so on first launch remember-me is on.
        boolean rememberMe = sharedPreferences.getBoolean(PREF_REMEMBER, true);
        rememberMeCheckbox.setChecked(rememberMe);

        if (rememberMe) {
            String savedUsername = sharedPreferences.getString(PREF_USERNAME, "");
            // An empty string means nothing was saved, so the field is left blank.
            if (!savedUsername.isEmpty()) {
                usernameEditText.setText(savedUsername);
            }
        }
    }

    private void performLogin() {
        // Surrounding spaces are removed from the username before validation and sending, so input
        // made only of spaces counts as empty.
        String username = usernameEditText.getText().toString().trim();
        // Spaces can be part of a password, so it is sent as typed
        String password = passwordEditText.getText().toString();

        // Hide keyboard before showing validation errors
        hideKeyboard();

        // Both fields are checked before returning, so both errors can appear at once.
        boolean hasErrors = false;

        if (username.isEmpty()) {
            showUsernameError("Username is required");
            hasErrors = true;
        }

        if (password.isEmpty()) {
            showPasswordError("Password is required");
            hasErrors = true;
        }

        if (hasErrors) {
            return;
        }

        // Disable login button and show loading
        loginButton.setEnabled(false);
        loginButton.setText("Logging in...");

        // Get app version
        String appVersion = "unknown";
        try {
            // If the lookup fails, "unknown" is sent as the app_version field.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Build request
        RequestBody formBody = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("app_version", appVersion)
                .build();

        // The body is an application/x-www-form-urlencoded POST with three fields: username,
        // password and app_version.
        Request request = new Request.Builder()
                .url(API_BASE_URL + LOGIN_ENDPOINT)
                .post(formBody)
                .build();

        // Make API call
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    loginButton.setEnabled(true);
                    loginButton.setText("Login");
                    Toast.makeText(LoginActivity.this,
                            "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's background thread, because reading the stream
                // on the main thread is not allowed. Only the resulting string is passed to the UI
                // thread.
                String responseBody = response.body().string();

                runOnUiThread(() -> {
                    loginButton.setEnabled(true);
                    loginButton.setText("Login");

                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        // Check for error
                        if (jsonResponse.has("error")) {
                            String errorMessage = jsonResponse.getString("error");
                            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                        // Check for success (action field)
                        else if (jsonResponse.has("action")) {
                            // Save credentials if remember me is checked
                            if (rememberMeCheckbox.isChecked()) {
                                saveCredentials(username);
                            } else {
                                clearSavedCredentials();
                            }

                            // Extract data from response
                            String action = jsonResponse.getString("action");
                            // getString throws JSONException when role or uid is missing, so such
                            // a reply ends in the generic server-error toast. The remember-me
                            // change above has already been saved by then.
                            String role = jsonResponse.getString("role");
                            String uid = jsonResponse.getString("uid");
                            // Falls back to the typed username when the server does not return
                            // one.
                            String responseUsername = jsonResponse.optString("username", username);

                            // Handle login success with pre-extracted data
                            handleLoginSuccess(action, role, uid, responseUsername);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(LoginActivity.this,
                                "Server response error. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Writes the session before starting the next screen, so that screen can read UserSession.
     * Only the exact action "redirect_change_password" leads to the password screen, and any other
     * action goes to the dashboard.
     */
    private void handleLoginSuccess(String action, String role, String uid, String username) {
        // A new sign-in sees its own popups, not the ones the previous student dismissed.
        DashboardPopupManager.resetSession();
        // SharedPreferences save karein
        SharedPreferences userSessionPrefs = getSharedPreferences("UserSession", MODE_PRIVATE);
        // apply writes to memory at once and to disk in the background, so the next activity sees
        // these values straight away.
        SharedPreferences.Editor sessionEditor = userSessionPrefs.edit();
        sessionEditor.putString("user_uid", uid);
        sessionEditor.putString("username", username);
        sessionEditor.putString("user_role", role);
        sessionEditor.putString("last_login", getCurrentFormattedTime());  // last_login save
        sessionEditor.apply();

        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString("user_uid", uid);
        preferencesEditor.putString("user_role", role);
        preferencesEditor.apply();

        Intent intent;
        if ("redirect_change_password".equals(action)) {
            intent = new Intent(this, ChangePasswordActivity.class);
        } else {
            intent = new Intent(this, DashboardActivity.class);
        }

        intent.putExtra("uid", uid);
        intent.putExtra("role", role);
        startActivity(intent);
        // finish removes the login screen from the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    // Helper method:
    private String getCurrentFormattedTime() {
        // Gives day, short month name, four-digit year, then 12-hour time with an AM/PM marker.
        // The default locale decides the month and marker text.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy | hh:mm a", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Also sets the flag to true, so loadSavedCredentials restores the username on the next
     * launch.
     */
    private void saveCredentials(String username) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREF_USERNAME, username);
        editor.putBoolean(PREF_REMEMBER, true);
        editor.apply();
    }

    /**
     * Turns the flag off so that the next launch starts with the box unchecked and the field
     * empty.
     */
    private void clearSavedCredentials() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREF_USERNAME);
        editor.putBoolean(PREF_REMEMBER, false);
        editor.apply();
    }

    /**
     * Shows the error by colouring the input box red and showing the separate error row under it.
     */
    private void showUsernameError(String message) {
        usernameInputLayout.setBoxStrokeColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
        usernameErrorText.setText(message);
        usernameErrorLayout.setVisibility(View.VISIBLE);
    }

    private void showPasswordError(String message) {
        passwordInputLayout.setBoxStrokeColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
        passwordErrorText.setText(message);
        passwordErrorLayout.setVisibility(View.VISIBLE);
    }

    private void clearUsernameError() {
        usernameInputLayout.setBoxStrokeColor(ContextCompat.getColor(this, R.color.colorPrimary));
        usernameErrorLayout.setVisibility(View.INVISIBLE); // Preserve space
    }

    private void clearPasswordError() {
        passwordInputLayout.setBoxStrokeColor(ContextCompat.getColor(this, R.color.colorPrimary));
        passwordErrorLayout.setVisibility(View.INVISIBLE); // Preserve space
    }

    /**
     * Shown on screen only. performLogin reads the version again for the request.
     */
    private void setupAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionText.setText("Version " + pInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
            appVersionText.setText("Version Unknown");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops a callback that refers to this activity from outliving it. shutdown
        // lets queued tasks finish but accepts no new ones.
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * onAvailable fires for each matching network that connects, while onLost checks the whole
     * device state again, because losing one network does not always mean being offline.
     */
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            showNetworkBanner(true);
        }

        @Override
        public void onLost(Network network) {
            // Another network, such as cellular after Wi-Fi, may still be online
            checkNetworkStatus();
        }
    }
}
