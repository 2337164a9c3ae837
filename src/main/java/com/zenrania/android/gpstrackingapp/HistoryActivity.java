/*
 * Lists stored Car records for the logged-in account in a RecyclerView and can erase that history.
 * After creation, a background task reads the session's api_key, loads matching cars through
 * CarDao and, on the main thread, shows either the list or an empty-state view. The clear action
 * deletes through CarDao in the background and then switches to the empty state. The options menu
 * opens the Alerta settings screen.
 */
package com.zenrania.android.gpstrackingapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenrania.android.gpstrackingapp.adapter.CarListAdapter;
import com.zenrania.android.gpstrackingapp.domain.Car;
import com.zenrania.android.gpstrackingapp.domain.CarDao;
import com.zenrania.android.gpstrackingapp.view.DividerDecoration;

import java.util.HashMap;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    private RecyclerView historyList;

    /**
     * Shown in place of the list whenever there is nothing to display.
     */
    private TextView noDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle(R.string.historico_titulo);
        setSupportActionBar(mToolbar);
        // Turns off the up arrow; leaving the screen is handled in onKeyDown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        historyList = (RecyclerView) findViewById(R.id.history);
        noDataView = (TextView) findViewById(R.id.no_history_data);

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // some layout passes.
        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first Back press finishes with the zoom animation. The event still goes to super, and
        // repeated key events are skipped.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.finish();
            overridePendingTransition(R.anim.zoom_forward_in, R.anim.zoom_forward_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returns true for every item, including ones that start nothing.
        if (menuItem.getItemId() == R.id.alarme_config) {
            this.startActivity(new Intent(this, Alerta.class));
        }
        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading starts here, after onCreate has found the views that the result callback uses.
        new LoadCarsTask().execute();
    }

    /**
     * This public method takes a View, the signature needed for an onClick binding from a layout.
     */
    public void onToggleBotonteste1(View view) {
        new ClearHistoryTask().execute();
    }

    class ClearHistoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            CarDao dao = new CarDao(HistoryActivity.this);
            // clearAll takes no api key, unlike the load, which filters by one.
            dao.clearAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so changing the views here is allowed.
            showEmptyState();
        }

        private void showEmptyState() {
            // Removing the adapter releases the old list even though the view is hidden next.
            historyList.setAdapter(null);
            historyList.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    class LoadCarsTask extends AsyncTask<Void, Void, List<Car>> {

        @Override
        protected List<Car> doInBackground(Void... params) {
            return fetchCars();
        }

        @Override
        protected void onPostExecute(List<Car> cars) {
            showCars(cars);
        }

        private List<Car> fetchCars() {
            SessionManager manager = new SessionManager(HistoryActivity.this);
            HashMap<String, String> profile = manager.getLoginData();
            // A missing key yields null, which is passed to the DAO as is.
            String apiKey = profile.get("api_key");
            CarDao dao = new CarDao(HistoryActivity.this);
            return dao.findByApiKey(apiKey);
        }

        private void showCars(List<Car> cars) {
            // A null or empty result shows the same empty state as a cleared history.
            if (cars == null || cars.isEmpty()) {
                noDataView.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
            } else {
                historyList.setAdapter(new CarListAdapter(HistoryActivity.this, cars, new CarListAdapter.OnCarClickListener() {
                    @Override
                    public void onCarSelected(Car car) {
                        // Do nothing
                    }
                }));
                noDataView.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
            }
        }
    }
}
