/*
 * Screen for choosing a bus and a checkpoint from the configuration held in DataManager before
 * going on to ReaderActivity. onCreate fills both spinners and wires the continue button; onResume
 * re-selects the entries matching the stored bus. The first bus entry stores a local bus with id 0
 * without any request; any other entry is sent with updateBusLine and the returned bus is stored.
 */
package es.telsalin.drivers.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import es.telsalin.drivers.R;
import es.telsalin.drivers.data.model.Bus;
import es.telsalin.drivers.data.model.Checkpoint;
import es.telsalin.drivers.managers.DataManager;
import es.telsalin.drivers.managers.NetworkManager;
import es.telsalin.drivers.services.DriverService;
import es.telsalin.drivers.utils.PCTUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import java.util.List;

public class LinesActivity extends AppCompatActivity {

    ConstraintLayout container = null;
    ProgressBar loading = null;

    private Spinner spinnerBus = null;
    private Spinner spinnerLines = null;
    private CheckBox checkBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lines);

        setTitle(R.string.title_lines);

        container = findViewById(R.id.container);
        loading = findViewById(R.id.loading);
        loading.animate();

        spinnerBus = findViewById(R.id.spinnerBus);
        spinnerLines = findViewById(R.id.spinnerLines);
        checkBox = findViewById(R.id.checkBox);

        // Without a configuration, or with a null list, a spinner gets no adapter and later
        // reports no valid position, which the continue handler catches.
        if (DataManager.getInstance().getConfiguration() != null) {
            if (DataManager.getInstance().getConfiguration().buses != null) {
                List<String> buses = DataManager.getInstance().getConfiguration().getListBuses();
                // getListBuses puts a no-bus entry at position 0, so position p > 0 is buses.get(p
                // - 1).
                ArrayAdapter<String> adaptador = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, buses);

                spinnerBus.setAdapter(adaptador);
            }

            if (DataManager.getInstance().getConfiguration().checkpoints != null) {
                List<String> checkpoints = DataManager.getInstance().getConfiguration().getListCheckpoint();
                ArrayAdapter<String> adaptador = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, checkpoints);

                spinnerLines.setAdapter(adaptador);
            }
        }

        findViewById(R.id.btnContinue).setOnClickListener(view -> {
            loading.setVisibility(View.VISIBLE);

            int busIndex = spinnerBus.getSelectedItemPosition();
            int lineIndex = spinnerLines.getSelectedItemPosition();

            // A spinner left empty, with no configuration or list to fill it, has no valid position.
            if (busIndex == AdapterView.INVALID_POSITION || lineIndex == AdapterView.INVALID_POSITION) {
                loading.setVisibility(View.INVISIBLE);
                PCTUtils.showFailureBanner(LinesActivity.this, container,
                        LinesActivity.this.getString(R.string.error_configuration), null, null);
                return;
            }

            // getListCheckpoint keeps list order, so the spinner position indexes checkpoints
            // directly.
            Checkpoint checkpoint = DataManager.getInstance().getConfiguration().checkpoints.get(lineIndex);

            // Position 0 needs no server call: a local bus with id 0 and the chosen checkpoint is
            // stored, and onResume later reads id 0 back as the no-bus choice.
            Bus newBus = new Bus();
            newBus.id = 0;// 0: No bus

            if (busIndex == 0) {
                newBus.checkpoint = checkpoint;
                DataManager.getInstance().setBus(LinesActivity.this, newBus);
                ReaderActivity.start(this);
            } else {
                // Example: position 3 selects buses.get(2).
                Bus bus = DataManager.getInstance().getConfiguration().buses.get(busIndex - 1);

                DriverService driverService = NetworkManager.getRetrofit().create(DriverService.class);
                // The checkbox marks the bus as not operational, so a checked box sends
                // operational=false.
                Call<Bus> busCall =
                        driverService.updateBusLine(bus.id, checkpoint.id, !checkBox.isChecked());
                // The request runs asynchronously; Retrofit on Android delivers both callbacks on
                // the main thread, so views can be touched directly.
                busCall.enqueue(new Callback<Bus>() {
                    @Override
                    public void onResponse(Call<Bus> call, Response<Bus> response) {
                        loading.setVisibility(View.INVISIBLE);

                        // body() is null for a non-successful HTTP status, which is reported as an
                        // assignment error and leaves the stored bus unchanged.
                        Bus newBus = response.body();
                        if (newBus != null) {
                            DataManager.getInstance().setBus(LinesActivity.this, newBus);
                            ReaderActivity.start(LinesActivity.this);
                            // Finishing here removes this screen from the back stack once the
                            // server accepted the choice.
                            LinesActivity.this.finish();
                        } else {
                            PCTUtils.showFailureBanner(LinesActivity.this, container,
                                    LinesActivity.this.getString(R.string.error_assign), null, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<Bus> call, Throwable t) {
                        // Logged at error level, so CrashReportingTree forwards it to Crashlytics.
                        Timber.e(t);
                        PCTUtils.showFailureBanner(LinesActivity.this, container,
                                LinesActivity.this.getString(R.string.error_network), null, null);

                        loading.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate has set the adapters, so setSelection has entries to select; nothing
        // is restored without a stored bus and loaded checkpoints.
        if (DataManager.getInstance().getBus() != null && DataManager.getInstance().getConfiguration() != null &&
                DataManager.getInstance().getConfiguration().checkpoints != null) {
            // Null marks a checkpoint id not present in the current configuration, in which case
            // neither spinner is changed.
            Integer lineIndex = null;
            for (int i = 0; i < DataManager.getInstance().getConfiguration().checkpoints.size(); i++) {
                if (DataManager.getInstance().getConfiguration().checkpoints.get(i).id.
                        equals(DataManager.getInstance().getBus().checkpoint.id)) {
                    lineIndex = i;
                    break;
                }
            }

            if (lineIndex != null) {
                spinnerLines.setSelection(lineIndex);

                // Id 0 is the local no-bus value stored by the continue handler, matching the
                // first spinner entry.
                if (DataManager.getInstance().getBus().id != 0) {
                    for (int i = 0; i < DataManager.getInstance().getConfiguration().buses.size(); i++) {
                        if (DataManager.getInstance().getConfiguration().buses.get(i).id.
                                equals(DataManager.getInstance().getBus().id)) {

                            // The first spinner entry is "no bus", so bus entries are shifted by one
                            spinnerBus.setSelection(i + 1);
                            break;
                        }
                    }
                } else {
                    spinnerBus.setSelection(0);
                }
            }

            // Inverse of the value sent by updateBusLine: a non-operational bus shows the box
            // checked.
            checkBox.setChecked(!DataManager.getInstance().getBus().operational);
        }
    }

    /**
     * Starts this screen from any context with an Intent carrying no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, LinesActivity.class);
        context.startActivity(starter);
    }
}
