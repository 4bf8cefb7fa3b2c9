/*
 * Signs a driver in and hands off to the QR reader screen. On create it checks for Google Play
 * services, wires the continue button to require a non-empty email and password and post them
 * through Retrofit, and asks for the camera permission if it is not yet granted. On every resume,
 * if DataManager already holds a driver with an id, the form is locked and that driver's record is
 * refreshed from the server instead, so a known active driver skips the form. Both successful
 * paths store the returned driver in DataManager before starting ReaderActivity and finishing this
 * activity.
 */
package es.telsalin.drivers.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import es.telsalin.drivers.R;
import es.telsalin.drivers.data.model.Driver;
import es.telsalin.drivers.managers.DataManager;
import es.telsalin.drivers.managers.NetworkManager;
import es.telsalin.drivers.managers.ValidationManager;
import es.telsalin.drivers.services.DriverService;
import es.telsalin.drivers.utils.PCTUtils;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code handed to the Play services error dialog; nothing in this class reads it back.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the camera request.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 111;

    ConstraintLayout container = null;

    ProgressBar loading = null;

    private EditText txtEmail = null;
    private EditText txtPassword = null;
    private Button btnLogin = null;
    private TextView txtMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        checkPlayServices();

        txtMessage = findViewById(R.id.txtMessage);

        loading = findViewById(R.id.loading);
        loading.animate();
        container = findViewById(R.id.container);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        TextView txtErrorPassword = findViewById(R.id.txtErrorPassword);
        TextView txtErrorEmail = findViewById(R.id.txtErrorEmail);

        btnLogin = findViewById(R.id.btnContinue);
        // Both fields are checked on every click so each error label is shown or hidden on its
        // own; the request only goes out when both pass.
        btnLogin.setOnClickListener(v -> {
            // Trimming means input of only spaces becomes an empty string, so it fails the check
            // below; the trimmed values are also what gets sent.
            String email = txtEmail.getText().toString().trim();
            String password = txtPassword.getText().toString().trim();
            // A true result from validateEmptyString is treated as an invalid field.
            boolean isInvalidEmail = ValidationManager.validateEmptyString(email);
            if (isInvalidEmail) {
                txtErrorEmail.setText(R.string.empty_field);
                txtErrorEmail.setVisibility(View.VISIBLE);
            } else {
                txtErrorEmail.setVisibility(View.GONE);
            }
            boolean isInvalidPassword = ValidationManager.validateEmptyString(password);
            if (isInvalidPassword) {
                txtErrorPassword.setText(R.string.empty_field);
                txtErrorPassword.setVisibility(View.VISIBLE);
            } else {
                txtErrorPassword.setVisibility(View.GONE);
            }
            if (!isInvalidEmail && !isInvalidPassword) {
                loading.setVisibility(View.VISIBLE);
                PCTUtils.dismissKeyboard(this, Arrays.asList(txtEmail, txtPassword));
                DriverService service = NetworkManager.getRetrofit().create(DriverService.class);
                Call<Driver> call = service.loginDriver(email, password);
                // Retrofit runs the call off the main thread and delivers these callbacks on it,
                // so the views can be touched directly.
                call.enqueue(new Callback<Driver>() {
                    @Override
                    public void onResponse(Call<Driver> call, Response<Driver> response) {
                        loading.setVisibility(View.INVISIBLE);
                        // Retrofit leaves the body null for non-2xx replies, so a rejected login
                        // reaches the else branch and shows the user-not-found banner.
                        Driver driver = response.body();
                        if (driver != null) {
                            // Storing the driver first lets a later onResume take the automatic
                            // path below.
                            DataManager.getInstance().setDriver(LoginActivity.this, driver);
                            ReaderActivity.start(LoginActivity.this);
                            // Finishing removes the login screen, so back from the reader does not
                            // return here.
                            LoginActivity.this.finish();
                        } else {
                            PCTUtils.showFailureBanner(LoginActivity.this, container, LoginActivity.this.getString(R.string.error_user_not_exist), null, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Driver> call, Throwable t) {
                        loading.setVisibility(View.INVISIBLE);
                        Timber.e(t);
                        PCTUtils.showFailureBanner(LoginActivity.this, container, LoginActivity.this.getString(R.string.error_network), null, null);
                    }
                });
            }
        });
        txtEmail.requestFocus();

        // The camera is requested here, ahead of the reader screen that needs it; the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Solicitar permiso
            askForCameraPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Si existe conductor en memoria hacer login directamente
        if (DataManager.getInstance().getDriver() != null && DataManager.getInstance().getDriver().id != null) {
            // Deshabilitar todos los campos y mostrar progreso de login
            loading.setVisibility(View.VISIBLE);
            // Disabling the inputs keeps a manual login from being sent while the refresh is in
            // flight.
            txtEmail.setEnabled(false);
            txtPassword.setEnabled(false);
            btnLogin.setEnabled(false);
            txtEmail.setText(DataManager.getInstance().getDriver().email);
            txtPassword.setText(null);
            DriverService service = NetworkManager.getRetrofit().create(DriverService.class);
            // The record is looked up by the stored id rather than by credentials, so no password
            // is needed.
            Call<Driver> call = service.getDriverInfo(DataManager.getInstance().getDriver().id);
            call.enqueue(new Callback<Driver>() {
                @Override
                public void onResponse(Call<Driver> call, Response<Driver> response) {
                    loading.setVisibility(View.INVISIBLE);
                    // Habilitar todos los campos
                    txtEmail.setEnabled(true);
                    txtPassword.setEnabled(true);
                    btnLogin.setEnabled(true);
                    Driver driver = response.body();
                    if (driver != null) {
                        // The refreshed record replaces the stored one even when the driver turns
                        // out to be inactive.
                        DataManager.getInstance().setDriver(LoginActivity.this, driver);
                        // Only an active driver moves on; an inactive one sees a banner and stays
                        // on the form.
                        if (driver.active) {
                            ReaderActivity.start(LoginActivity.this);
                            LoginActivity.this.finish();
                        } else {
                            PCTUtils.showFailureBanner(LoginActivity.this, container, LoginActivity.this.getString(R.string.error_inactive), null, null);
                        }
                    } else {
                        PCTUtils.showFailureBanner(LoginActivity.this, container, LoginActivity.this.getString(R.string.error_configuration), null, null);
                    }
                }

                @Override
                public void onFailure(Call<Driver> call, Throwable t) {
                    loading.setVisibility(View.INVISIBLE);
                    Timber.e(t);
                    // Habilitar todos los campos
                    txtEmail.setEnabled(true);
                    txtPassword.setEnabled(true);
                    btnLogin.setEnabled(true);
                    // A transport failure shows the same configuration banner as an empty reply.
                    PCTUtils.showFailureBanner(LoginActivity.this, container, LoginActivity.this.getString(R.string.error_configuration), null, null);
                }
            });
        }
    }

    /**
     * Shows Google's resolution dialog when Play services are missing or outdated and the user can
     * fix it; errors the user cannot resolve are passed over without feedback.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }
    }

    private void askForCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * NEW_TASK with CLEAR_TASK wipes the current task so the login screen becomes its only
     * activity; NEW_TASK also allows starting from a non-activity context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first result is read because a single permission was requested; an empty array,
        // as after a cancelled request, is skipped. A denial leaves txtMessage visible.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PCTUtils.showSuccessBanner(LoginActivity.this, container, LoginActivity.this.getString(R.string.camera_permission_accepted), null, null);
            txtMessage.setVisibility(View.INVISIBLE);
        }
    }
}
