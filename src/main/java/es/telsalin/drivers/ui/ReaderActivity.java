/*
 * Scans QR codes with the camera and checks each one against the server, showing the verdict in a
 * coloured result panel. initScanner builds a Mobile Vision detector and camera source once, and
 * the surface callbacks start and stop the camera. Each detection is passed to checkQRCode, where
 * the read flag lets only one code be validated at a time; the flag stays set until the continue
 * button calls restartScreen. Validation is a Volley GET whose JSON reply fills the title, result
 * and message views, with a beep marking the read and another the outcome. The options menu offers
 * logout and a lines screen reached after a Retrofit configuration fetch.
 */
package es.telsalin.drivers.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import es.telsalin.drivers.R;
import es.telsalin.drivers.data.model.Configuration;
import es.telsalin.drivers.managers.DataManager;
import es.telsalin.drivers.managers.NetworkManager;
import es.telsalin.drivers.services.DriverService;
import es.telsalin.drivers.utils.PCTUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ReaderActivity extends AppCompatActivity {

    /**
     * Server error_code values mapped to the used-up and expired labels; any other code, or none,
     * shows the generic error label.
     */
    private static final int ERROR_USED_UP = 100;
    private static final int ERROR_EXPIRED = 200;

    /**
     * Tone lengths in milliseconds for startTone: SHORTER marks a read and a parsed reply, SHORT a
     * failed request.
     */
    private static final int SHORTER = 10;
    private static final int SHORT = 1000;
    /**
     * Its pending callbacks and messages are cleared at the start of each validation.
     */
    private final Handler handler = new Handler();
    /**
     * True from the first accepted detection until restartScreen; detections arriving meanwhile
     * are ignored.
     */
    private Boolean read = false;
    private TextView mTxtTitle = null;
    private TextView mTxtResult = null;
    private TextView mTxtMessage = null;
    private ConstraintLayout mBackground = null;
    private ProgressBar progressBar = null;
    private SurfaceView surfaceQRScanner = null;
    private CameraSource cameraSource = null;
    private ToneGenerator toneGenerator = null;
    /**
     * Created lazily on the first scan and stopped in onDestroy.
     */
    private RequestQueue queue = null;

    private Button btnContinue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        // UI
        mTxtTitle = findViewById(R.id.txtTitle);
        mTxtResult = findViewById(R.id.txtResult);
        mTxtMessage = findViewById(R.id.txtMessage);
        mBackground = findViewById(R.id.background);
        surfaceQRScanner = findViewById(R.id.surfaceQRScanner);
        progressBar = findViewById(R.id.progressBar);

        setTitle(R.string.title_reader);
        btnContinue = findViewById(R.id.button);
        // Continue clears the result panel and re-arms scanning.
        btnContinue.setOnClickListener(view -> restartScreen());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The detector and camera source are built once; the surface callback starts and stops the
        // camera as the screen comes and goes.
        if (cameraSource == null) {
            // cameraSource is non-null after the first call, so the scanner is built only once per
            // activity instance.
            initScanner();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (queue != null) {
            // Stops the queue's dispatch threads along with the activity.
            queue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.logout) {
            showLogoutAlert();
        } else if (id == R.id.lines) {
            showLines();
        }

        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ReaderActivity.class);
        // Same flags as LoginActivity.start: the task is cleared so the reader is its only
        // activity and back leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void restartScreen() {
        // Restores the idle state: hidden panel with success styling and an empty message; read is
        // reset last so the next detection is accepted.
        mTxtTitle.setText(R.string.start);
        mBackground.setBackgroundResource(R.drawable.background_message_success);
        mTxtResult.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mTxtMessage.setText(null);
        mBackground.setVisibility(View.INVISIBLE);
        btnContinue.setVisibility(View.INVISIBLE);
        read = false;
    }

    private void checkQRCode(String qrCode) {
        // The detector keeps reporting while a code stays in view, so this gate turns a stream of
        // detections into one request.
        if (!read) {
            // Pitido de lectura correcta
            read = true;
            // An immediate short beep confirms the read before the network reply arrives.
            playTone(SHORTER);
            // Info para el usuario de que se está leyendo
            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
            // Cancelar los mensajes pendientes del handler
            handler.removeCallbacksAndMessages(null);
            // Validar el QR en el servidor
            if (queue == null) {
                queue = Volley.newRequestQueue(this);
            }
            // The code is percent-encoded into the query and the path is appended directly after
            // getApiUrl(); a code of "A B" is sent as code=A%20B.
            String url = String.format("%scardlan/validate/?code=%s", NetworkManager.getApiUrl(), Uri.encode(qrCode));
            Timber.d("URL: %s", url);
            // Any reply that parses reaches this listener, so the JSON itself decides between
            // success and error styling.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> runOnUiThread(() -> {
                // Mostrar la info aunque sea error
                mBackground.setVisibility(View.VISIBLE);
                btnContinue.setVisibility(View.VISIBLE);
                mTxtTitle.setText(null);
                // Objeto JSON
                try {
                    // Obtener la información del Response
                    JSONObject jsonObject = new JSONObject(response);
                    // title info
                    if (!jsonObject.isNull("type")) {
                        mTxtTitle.setText(jsonObject.getString("type"));
                    }
                    // Cuerpo del mensaje
                    if (!jsonObject.isNull("error")) {
                        int error;
                        // error_code 100 shows used_up, 200 shows expired, and anything else, such
                        // as 300, or a missing code shows the generic label.
                        if (!jsonObject.isNull("error_code")) {
                            int errorCode = jsonObject.getInt("error_code");
                            if (errorCode == ERROR_USED_UP) {
                                error = R.string.used_up;
                            } else if (errorCode == ERROR_EXPIRED) {
                                error = R.string.expired;
                            } else {
                                error = R.string.error;
                            }
                        } else {
                            error = R.string.error;
                        }
                        // Mostrar el mensaje de error
                        mTxtMessage.setText(jsonObject.getString("error"));
                        // Mostrar el título de error
                        mTxtResult.setText(error);
                        mTxtResult.setBackgroundResource(R.drawable.background_message_error);
                        mBackground.setBackgroundResource(R.drawable.background_error);
                    } else {
                        // Mostrar el título de éxito
                        mTxtResult.setText(R.string.success);
                        // Obtener el total de viajes
                        String totalTrips = null;
                        // total_trips is kept as a string and only compared against "0" and passed
                        // to the format below.
                        if (!jsonObject.isNull("total_trips")) {
                            totalTrips = jsonObject.getString("total_trips");
                        }
                        // Obtener la fecha de caducidad
                        String message = null;
                        int textColor = R.color.text;
                        // A total of "0" selects the expiry-date message; any other value,
                        // including a missing one, selects the trips message.
                        if ("0".equalsIgnoreCase(totalTrips)) {
                            // The pattern reads a timestamp with a numeric zone offset; if parsing
                            // fails the error is logged and message stays null.
                            SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("es"));
                            if (!jsonObject.isNull("expiration_date") && "0".equalsIgnoreCase(totalTrips)) {
                                String expirationDate = jsonObject.getString("expiration_date");
                                try {
                                    Date date = sdf.parse(expirationDate);
                                    if (date != null) {
                                        // The same formatter is reused for output, so the date is
                                        // rendered as day/month/year in the device's default time
                                        // zone.
                                        sdf.applyPattern("dd/MM/yyyy");
                                        String dateFormatted = sdf.format(date);
                                        message = String.format(getString(R.string.expired_message), dateFormatted);
                                    }
                                } catch (ParseException e) {
                                    Timber.e(e);
                                }
                            }
                        } else {
                            // "<usados/totales> viajes hechos"
                            if (!jsonObject.isNull("used_trips")) {
                                message = jsonObject.getString("used_trips");
                            }
                            if (!jsonObject.isNull("used_up")) {
                                // A used_up value of "1" only switches the message colour to the
                                // error colour; the text stays the same.
                                if (jsonObject.getString("used_up").contentEquals("1")) {
                                    textColor = R.color.error;
                                } else {
                                    if (!jsonObject.isNull("used_trips")) {
                                        message = jsonObject.getString("used_trips");
                                    }
                                }
                            }
                            message = String.format(getString(R.string.remaining), message, totalTrips);
                        }
                        // Mostrar en la interfaz el mensaje de éxito
                        mTxtMessage.setTextColor(getResources().getColor(textColor));
                        mTxtMessage.setText(message);
                        mTxtResult.setBackgroundResource(R.drawable.background_message_success);
                        mBackground.setBackgroundResource(R.drawable.background_success);
                    }
                } catch (Throwable throwable) {
                    Timber.e(throwable);
                    mTxtMessage.setText(throwable.getLocalizedMessage());
                    mTxtResult.setText(R.string.error);
                    mTxtTitle.setText(R.string.error);
                }
                // A second beep marks that the reply has been shown.
                playTone(SHORTER);
                progressBar.setVisibility(View.INVISIBLE);
            }), error -> runOnUiThread(() -> {
                // Mostrar la info aunque sea error
                mBackground.setVisibility(View.VISIBLE);
                btnContinue.setVisibility(View.VISIBLE);
                // Aquí obtendremos y mostraremos el código de error
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    String responseBody = null;
                    try {
                        // The body is decoded with the charset from the response headers and sent
                        // to the Crashlytics log.
                        responseBody = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        Crashlytics.log(responseBody);
                    } catch (UnsupportedEncodingException e) {
                        Timber.e(e);
                    }
                    Timber.e(error);
                    // HTTP 400 shows a retry message and title; any other status shows Volley's
                    // error text under a generic title.
                    if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        mTxtMessage.setText(R.string.retry_message);
                        mTxtTitle.setText(R.string.retry_title);
                    } else {
                        mTxtMessage.setText(error.getLocalizedMessage());
                        mTxtTitle.setText(R.string.error);
                    }
                } else {
                    mTxtMessage.setText(R.string.no_internet);
                }
                mTxtResult.setText(R.string.error);
                mTxtResult.setBackgroundResource(R.drawable.background_message_error);
                mBackground.setBackgroundResource(R.drawable.background_error);
                // The longer tone sets a failed request apart from a completed one.
                playTone(SHORT);
                progressBar.setVisibility(View.INVISIBLE);
            }));
            queue.add(stringRequest);
        }
    }

    private void initScanner() {
        // Setup the view
        surfaceQRScanner = findViewById(R.id.surfaceQRScanner);
        // create the barcodeDetector
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // create cameraSource
        cameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector).setRequestedPreviewSize(1024, 768).setAutoFocusEnabled(true).build();
        //Add Event
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrCodes = detections.getDetectedItems();
                // When several codes are in frame only the first one in the array is validated.
                if (qrCodes.size() > 0) {
                    // get first element from the list
                    Barcode barcode = qrCodes.valueAt(0);
                    String resultData = barcode.displayValue;
                    Timber.d("Scan result: %s", resultData);
                    checkQRCode(resultData);
                }
            }
        });
        surfaceQRScanner.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The camera starts only if permission is already granted when the surface
                    // appears; otherwise the preview stays blank until the surface is created
                    // again.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceQRScanner.getHolder());
                    }
                } catch (Exception exception) {
                    // Failures from cameraSource.start are logged and the preview stays blank.
                    Timber.e(exception);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping on surface loss frees the camera while the screen is hidden;
                // surfaceCreated starts it again on return.
                cameraSource.stop();
            }
        });
    }

    /**
     * Builds a ToneGenerator on the notification stream at full volume when none exists, plays a
     * beep for the given length, and schedules its release on the main looper 200 ms later. The
     * field is set back to null on release, so a later call builds a new generator.
     */
    private void playTone(int duration) {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            // tone
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
            // release
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (toneGenerator != null) {
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }, 200);
        } catch (Exception exception) {
            Timber.e(exception);
        }
    }

    /**
     * Fetches the configuration that LinesActivity fills its spinners from, then opens it. On
     * failure the reader stays.
     */
    private void showLines() {
        DriverService service = NetworkManager.getRetrofit().create(DriverService.class);
        service.getConfiguration().enqueue(new Callback<Configuration>() {
            @Override
            public void onResponse(Call<Configuration> call, Response<Configuration> response) {
                // A null body, as Retrofit gives for a non-2xx reply, keeps the reader open with a
                // configuration banner.
                Configuration configuration = response.body();
                if (configuration != null) {
                    DataManager.getInstance().setConfiguration(configuration);
                    LinesActivity.start(ReaderActivity.this);
                } else {
                    PCTUtils.showFailureBanner(ReaderActivity.this, mBackground, getString(R.string.error_configuration), null, null);
                }
            }

            @Override
            public void onFailure(Call<Configuration> call, Throwable t) {
                Timber.e(t);
                PCTUtils.showFailureBanner(ReaderActivity.this, mBackground, getString(R.string.error_configuration), null, null);
            }
        });
    }

    /**
     * Asks for confirmation before logout; the negative button performs the logout and the
     * positive button only closes the dialog.
     */
    private void showLogoutAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Título del diálogo
        builder.setTitle(getResources().getString(R.string.attention));
        // Mensaje del diálogo
        builder.setMessage(R.string.message_logout);
        builder.setNegativeButton(R.string.title_logout, (dialog, which) -> {
            // Eliminar el conductor autenticado
            DataManager.getInstance().logout(ReaderActivity.this);
            // Retornar al login
            LoginActivity.start(ReaderActivity.this);
            // Finalizar esta actividad
            ReaderActivity.this.finish();
        });
        // Botón para rechazar
        builder.setPositiveButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }
}
