/*
 * Lets the user choose a new password, checks six rules live while either field changes, and posts
 * the password with the "uid" extra to the server. One TextWatcher on both fields calls
 * updateCriteria, which repaints every criteria row and enables the button only when all rules
 * hold; the click handler checks again before sending. On a success response the dashboard opens
 * with the same uid and role and this screen closes; otherwise a toast is shown and the button is
 * turned back on.
 */
package digital.cgpa.appcgpa;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Opened by LoginActivity when the server asks for a new password. The criteria rows follow the
 * typing, and the button sends only when every one of them holds.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private static final String CHANGE_PASSWORD_URL = "https://campus-portal.example/app-api/changePasswordAPI.php";

    private EditText newPasswordEditText, confirmPasswordEditText;
    private TextView lengthCriteria, uppercaseCriteria, lowercaseCriteria, digitCriteria,
            specialCharCriteria, matchCriteria;
    private Button changePasswordButton;
    private String uid, role;
    /**
     * One client per screen; calls run on its threads and their results come back through
     * runOnUiThread.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        uid = getIntent().getStringExtra("uid");
        role = getIntent().getStringExtra("role");

        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
        lengthCriteria = findViewById(R.id.lengthCriteria);
        uppercaseCriteria = findViewById(R.id.uppercaseCriteria);
        lowercaseCriteria = findViewById(R.id.lowercaseCriteria);
        digitCriteria = findViewById(R.id.digitCriteria);
        specialCharCriteria = findViewById(R.id.specialCharCriteria);
        matchCriteria = findViewById(R.id.matchCriteria);
        changePasswordButton = findViewById(R.id.changePasswordButton);

        // Both fields share one watcher because the match rule depends on both, so an edit to
        // either must recheck every row.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateCriteria();
            }
        };
        newPasswordEditText.addTextChangedListener(watcher);
        confirmPasswordEditText.addTextChangedListener(watcher);
        changePasswordButton.setOnClickListener(v -> {
            // Rechecks at click time instead of relying only on the enabled state.
            if (updateCriteria()) changePassword();
        });
        // Paints the rows once while the fields are empty, which leaves every rule unmet and the
        // button disabled until the user types.
        updateCriteria();
    }

    /** Shows each criterion as met or not and returns whether all are met. */
    private boolean updateCriteria() {
        String password = newPasswordEditText.getText().toString();
        String confirm = confirmPasswordEditText.getText().toString();
        // Uses &= rather than &&, so every showCriterion call runs and each row is repainted even
        // after an earlier rule has failed.
        boolean all = showCriterion(lengthCriteria, "At least 8 characters", password.length() >= 8);
        all &= showCriterion(uppercaseCriteria, "An upper-case letter", password.matches(".*[A-Z].*"));
        all &= showCriterion(lowercaseCriteria, "A lower-case letter", password.matches(".*[a-z].*"));
        all &= showCriterion(digitCriteria, "A digit", password.matches(".*[0-9].*"));
        // Any character outside A-Z, a-z and 0-9 counts, including a space or a non-ASCII letter;
        // "Passw0rd" fails only this rule, while "Passw0rd!" meets all five rules on the new
        // password.
        all &= showCriterion(specialCharCriteria, "A special character", password.matches(".*[^A-Za-z0-9].*"));
        // An empty password never counts as matching, even when the confirm field is empty too.
        all &= showCriterion(matchCriteria, "Both passwords match", !password.isEmpty() && password.equals(confirm));
        changePasswordButton.setEnabled(all);
        return all;
    }

    /**
     * Returns met unchanged so updateCriteria can fold it into its running result.
     */
    private boolean showCriterion(TextView view, String text, boolean met) {
        view.setText((met ? "✓ " : "✗ ") + text);
        // Green for met and red for unmet, the same pair CoinHistoryAdapter uses for gains and
        // spends.
        view.setTextColor(met ? Color.parseColor("#2E7D32") : Color.parseColor("#C62828"));
        return met;
    }

    private void changePassword() {
        // Disabled while the request is in flight so repeated taps do not send again; both
        // callbacks turn it back on.
        changePasswordButton.setEnabled(false);
        Request request = new Request.Builder()
                .url(CHANGE_PASSWORD_URL)
                .post(new FormBody.Builder()
                        .add("uid", uid)
                        .add("new_password", newPasswordEditText.getText().toString())
                        .build())
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    changePasswordButton.setEnabled(true);
                    Toast.makeText(ChangePasswordActivity.this,
                            "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the network thread, because body().string() blocks; only the finished
                // string is handed to the UI thread.
                String responseBody = response.body().string();
                runOnUiThread(() -> {
                    changePasswordButton.setEnabled(true);
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // A missing or non-boolean "success" counts as failure, and the server's
                        // "error" text is shown if it has one.
                        if (json.optBoolean("success", false)) {
                            Intent intent = new Intent(ChangePasswordActivity.this, DashboardActivity.class);
                            intent.putExtra("uid", uid);
                            intent.putExtra("role", role);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so Back from the
                            // dashboard does not return here.
                            finish();
                        } else {
                            Toast.makeText(ChangePasswordActivity.this,
                                    json.optString("error", "Failed to change password"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ChangePasswordActivity.this,
                                "Server response error. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
