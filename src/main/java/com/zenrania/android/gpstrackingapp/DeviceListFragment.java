/*
 * Shows the user's tracked vehicles in a filterable list and keeps them current by polling the
 * server every 20 seconds, on a swipe, and once at creation. Each poll runs a DevicesTask that
 * downloads the device JSON, builds Car objects and, still on the background thread,
 * reverse-geocodes them, raises battery, SOS, speed and ignition notifications according to the
 * "datos1" preferences, and saves a per-device snapshot whose ignition values the next poll
 * compares against. onAttach must store the activity and onCreateView must create cars and
 * carAdapter before the task's results arrive, because showDevices writes into both. The static
 * filterState is shared by the filter buttons, their colours and the adapter.
 */
package com.zenrania.android.gpstrackingapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.zenrania.android.gpstrackingapp.adapter.CarFilterAdapter;
import com.zenrania.android.gpstrackingapp.adapter.CarListAdapter;
import com.zenrania.android.gpstrackingapp.domain.Car;
import com.zenrania.android.gpstrackingapp.domain.CarDao;
import com.zenrania.android.gpstrackingapp.menu.Geocoder;
import com.zenrania.android.gpstrackingapp.menu.KeyboardUtils;
import com.zenrania.android.gpstrackingapp.view.DividerDecoration;
import com.zenrania.android.gpstrackingapp.view.FakeSearchView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListFragment extends Fragment
		implements MenuItemCompat.OnActionExpandListener, FakeSearchView.OnSearchListener {

	/**
	 * Backing list handed to the adapter; showDevices replaces its contents in place so the
	 * adapter keeps the same reference, and it is saved and restored under "CAR".
	 */
	private ArrayList<Car> cars;
	private CarFilterAdapter carAdapter;
	SessionManager sessionStore;
	private Activity activity;
	private FakeSearchView searchView;
	private Button allButton;
	private Button onlineButton;
	private Button offlineButton;
    /**
     * Labels for the last on_off and ignition values; they are fields, so a value other than
     * "1"/"0" or "true"/"false" leaves the label from the previous car.
     */
    String ignitionStatus;
    String ignitionStatus1;
    /**
     * Name of the per-device preferences file, set to the current car's id during parsing.
     */
    String deviceIdKey;


    /**
     * "" shows all cars, "true" online only, "false" offline only; being static, it survives the
     * fragment's view being rebuilt.
     */
    private static String filterState = "";
	protected SwipeRefreshLayout refreshLayout;
	String alertTitle; //Título da notificação
	String alertSubtitle; //subtítulo da notificação
	String alertMessage; //Mensagem a ser exibida na notificação
	/**
	 * Filled from the session in onCreate, sent as the Authorization header and stamped on every
	 * car saved by sendCarNotification.
	 */
	String apiKey = "";
	/**
	 * Polling flag: the loop started in onCreate runs while this is 0; it becomes 1 in onDestroy
	 * or when a car reports fechaVencimiento 0, and volatile lets the polling thread see writes
	 * made on other threads.
	 */
	volatile int stopped = 0;
    private int batteryLevel; //Nivel da bateria
	/**
	 * Re-read from preferences for every parsed car and consulted by sendCarNotification.
	 */
	private boolean vibrar, sonar; //Alertas vibram e tocam só quando ligados em Alerta

	private Geocoder addressResolver = new Geocoder();

	/**
	 * Returning true lets the search item collapse; the keyboard is hidden as it closes.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		KeyboardUtils.hideKeyboard(getActivity());
		return true;
	}

	/**
	 * Focus goes to the search view first so the keyboard that opens types into it.
	 */
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		searchView.requestFocus();
		KeyboardUtils.showKeyboard(getActivity());
		return true;
	}

	/**
	 * Needs the menu already inflated (called from onCreateOptionsMenu); registers this fragment
	 * for both the expand/collapse events and the search text changes.
	 */
	private void initSearchView(Menu menu) {
		MenuItem menuDeviceSearch = menu.findItem(R.id.device_procura);
		searchView = (FakeSearchView) MenuItemCompat.getActionView(menuDeviceSearch);
		MenuItemCompat.setOnActionExpandListener(menuDeviceSearch, this);
		searchView.setOnSearchListener(this);
	}

	/**
	 * Stores the car through CarDao first, then posts a notification that opens HistoryActivity.
	 * All alerts share the id R.drawable.ic_launcher, so a new alert replaces the one already
	 * shown instead of stacking.
	 */
	private void sendCarNotification(Car carInfo, String mtittle, String msubtitle, String message) {
		CarDao dao = new CarDao(activity);
		carInfo.setUserApiKey(apiKey);
		dao.save(carInfo);

		NotificationManager mNM = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent resultIntent = new Intent(activity, HistoryActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(activity, 0, resultIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);

		mBuilder.setTicker(mtittle);
		mBuilder.setContentTitle(msubtitle);
		mBuilder.setContentIntent(pIntent);
		mBuilder.setContentText(message);

		mBuilder.setSmallIcon(R.drawable.notification_icon);
		mBuilder.setLargeIcon(
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher));
		mBuilder.setStyle(new NotificationCompat.InboxStyle());

		Notification notification = mBuilder.build();
		// Android reads this as wait 150 ms, vibrate 300 ms, pause 150 ms, vibrate 600 ms; it is
		// applied only when vibrar is set.
		long[] pattern = {150L, 300L, 150L, 600L};
		if (vibrar)
			notification.vibrate = pattern;
		// Plain assignment, so auto-cancel becomes the only flag on the notification and tapping
		// it dismisses it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNM.notify(R.drawable.ic_launcher, notification);

		// The sound is played through a separate Ringtone rather than the notification, and only
		// when sonar is set.
		Uri alarmSound =
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone toqueNotifica = RingtoneManager.getRingtone(activity, alarmSound);
		if (sonar)
			toqueNotifica.play();
	}

	/**
	 * Decides whether a selected car opens a map fragment in place or a separate MapActivity.
	 */
	private boolean isTablet() {
		return getResources().getBoolean(R.bool.tablet);
	}

	/**
	 * Called from the UI thread and from the polling thread, so the offline toast is posted with
	 * runOnUiThread. The spinner is cleared after a fixed 2 s whether or not the task has
	 * finished.
	 */
	private void refreshDevices() {
		if (isNetworkAvailable()) {
			new DevicesTask().execute(apiKey);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity.getApplicationContext(),
							"Acesso a Internet não está disponível. Você precisa se conectar a internet para usar este aplicativo",
							Toast.LENGTH_LONG).show();
				}
			});
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				SystemClock.sleep(2000);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(false);
					}
				});
			}
		}).start();
	}

	/**
	 * The adapter is null until onCreateView runs, so search text arriving earlier is ignored.
	 */
	@Override
	public void onSearchQueryChanged(CharSequence newTextToSearch) {
		if (carAdapter != null) {
			carAdapter.getFilter().filter(newTextToSearch);
		}
	}

	/**
	 * doInBackground does the download and all parsing side effects (preferences, notifications,
	 * geocoding) off the UI thread; onPostExecute hands the result to the list on the UI thread.
	 */
	public class DevicesTask extends AsyncTask<String, Integer, List<Car>> {

		private final String tag = DevicesTask.class.getSimpleName();

		/**
		 * Reads "yyyy-MM-dd HH:mm:ss" as UTC and rewrites it in the same pattern in the device
		 * zone; in a UTC-3 zone a time of 01:30:00 becomes 22:30:00 on the previous day. Other
		 * formats throw ParseException.
		 */
		public String convertUtcToLocal(String dataUTC) throws ParseException {

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date value = formatter.parse(dataUTC);

			TimeZone tz = TimeZone.getDefault();
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormatter.setTimeZone(tz);

			return dateFormatter.format(value);
		}

		/**
		 * Expects an object holding a "devices" array. Entries with a missing or null googleLat or
		 * googleLong are skipped, while a missing required field throws JSONException and discards
		 * the whole list, although preference writes and notifications for earlier cars have
		 * already happened.
		 */
		private List<Car> parseCars(String jsonString) throws JSONException {
			Log.i("LOG", "ANSWER: " + jsonString);
			JSONObject obj = new JSONObject(jsonString);
			JSONArray carsArray = obj.getJSONArray("devices");
			List<Car> carList = new ArrayList<>();
			for (int i = 0; i < carsArray.length(); i++) {
				JSONObject carObj = carsArray.getJSONObject(i);

				if (carObj.has("googleLat") && carObj.has("googleLong")) {
					if (!carObj.isNull("googleLat") && !carObj.isNull("googleLong")) {

						Car car = new Car();

						car.setFecha(carObj.getInt("fechaVencimiento"));

						car.setId(carObj.getInt("id"));
						//Tipo de veículo(carro,moto)
						car.setTipovehiculo(carObj.getInt("id_tipo_vehiculo"));
						//Placa do veiculo
						car.setPlate(carObj.getString("placa"));
						//Descrição associada ao veículo.
						car.setModel(carObj.getString("description"));
						//Imagem do veículo
						car.setImage(carObj.getString("image"));
						// An absent speed, or one that reads as null, becomes 0.0, so later speed
						// checks always see a number.
						if (carObj.has("speed")) {
							if (carObj.get("speed") == null || "null".equals(carObj.getString("speed"))) {
								car.setSpeed(0.0);
							} else {
								//Velocidade atual em Km/h
								car.setSpeed(carObj.getDouble("speed"));
							}
						} else {
							car.setSpeed(0.0);
						}
						//Latitude atual em coordenadas de graus decimais
						car.setGoogleLat(carObj.getDouble("googleLat"));
						//Longitude atual em coordenadas de graus decimais
						car.setGoogleLong(carObj.getDouble("googleLong"));
						//Data UTC do dispositivo no formato Y - m - d H: i: s da última comunicação com o servidor
						car.setLastReport(carObj.getString("ultimaComunicacion"));
						//Satelites GPS em exibição
						car.setSatellites(carObj.getString("satellites"));
						//Tipo de antena utilizada pelo dispositivo.
						car.setAntena(carObj.getString("antena"));
						//Status da bateria
						car.setBateria(carObj.optString("battery", ""));
						//Identificação da categoria do dispositivo
						car.setTipogps(carObj.getString("id_tipo_gps"));
						//Tipo de dados emitidos
						car.setTipodata(carObj.optString("tipo_data", ""));
						//Estado Ligado/Desligado do dispositivo na última comunicação
						car.setOnoff(carObj.getString("on_off"));
						//Estado da ignição da última comunicação do dispositivo, se característico
						car.setIgnition(carObj.getString("ignition"));
						//Estado ACC ( Acessórios ) de última comunicação do dispositivo, se característico
						car.setAcc(carObj.getString("acc"));
						//intervalo de mantenimento
						car.setIntervalomantentamiento(carObj.getString("intervalo_mantenimiento"));
						//Direção do veículo
						if (carObj.has("course")) {
							// Same null handling as speed: a missing or null course becomes 0.
							if (carObj.get("course") == null || "null".equals(carObj.getString("course"))) {
								car.setCourse(0);
							} else {
								car.setCourse(carObj.getInt("course"));
							}
						} else {
							car.setCourse(0);
						}
						//Senha para configuração do dispositivo via SMS
						car.setGpspassword(carObj.getString("gpspassword"));
						//Telefone para configurar o dispositivo via SMS
						car.setTelefono(carObj.getString("telefono"));
						//Nível de óleo do veículo
						car.setOil(carObj.getString("oil"));
						// Optional field; when absent the Car keeps its default bloqueio.
						if (carObj.has("bloqueio")) {
							car.setBloqueio(carObj.getInt("bloqueio"));
						}

						System.out.println("Nome rua");
						// Reverse geocoding runs once per car on this background thread; when it
						// yields null the server's largeAddress is used, which is then required.
						String theAddress = addressResolver.reverseGeocode(car.getGoogleLat(), car.getGoogleLong());
						if (theAddress == null) {
							theAddress = carObj.getString("largeAddress");
						}

						car.setAddress(theAddress);
						System.out.println("Fim nome rua");

						// If the report time cannot be parsed, timeLocal is not set, the parse
						// below fails as well and the car ends up offline.
						try {
							car.setTimeLocal(convertUtcToLocal(car.getLastReport()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						System.out.println("Time local");

						Date data = null;
						// Both the parsed local time and the current time are in the device zone,
						// so their difference is the real age of the last report.
						Date hora = new Date(System.currentTimeMillis());

						SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							data = formatter2.parse(car.getTimeLocal());
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A zero expiry stops polling and opens Sair as a fresh task that clears
						// the back stack; the remaining cars are still parsed.
						if (car.getFecha() == 0) {
							stopped = 1;
							onStop();
							Intent intent = new Intent(activity, Sair.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							activity.startActivity(intent);
						}

						// Sem data legível, o último relatório conta como antigo (offline).
						long diferenca = data == null ? Long.MAX_VALUE : Math.abs(hora.getTime() - data.getTime());
						// One hour is 3,600,000 ms: a report 59 minutes old is online, one 61
						// minutes old is offline. The absolute value also treats a report time
						// ahead of the clock by its distance.
						if (diferenca > (60 * 60 * 1000)) {
							car.setOnline(false);
						} else {
							car.setOnline(true);
						}

						SharedPreferences shared = activity.getSharedPreferences("datos1", Context.MODE_PRIVATE);
						// Stored as text and parsed here; with the default "0" and velo_activo on,
						// any fresh report meets the threshold.
						int velocidadconfigurada = Integer.parseInt(shared.getString("velocidad", "0")); //capturo a velocidade configurada
						boolean notificaciones = shared.getBoolean("velo_activo", false);
						vibrar = shared.getBoolean("vibrar", false);
						sonar = shared.getBoolean("som", false);
						boolean ala_activa = shared.getBoolean("ignision", false);
						boolean a_activo = shared.getBoolean("sos", false);
						boolean bateriaActiva = shared.getBoolean("batteryEnable", false);

						// The battery text is parsed as a double and truncated, so "50.7" gives
						// level 50.
						batteryLevel = -1; //Sem leitura de bateria, sem alerta de nível
						if (!TextUtils.isEmpty(car.getBateria()))
							batteryLevel = (Double.valueOf(car.getBateria())).intValue();

						System.out.println("Bateria");

						// id_tipo_gps must parse as an integer; it decides which of the alerts
						// below apply.
						int idGps = Integer.parseInt(car.getTipogps());

						//ALERTA BATERIA
						if (idGps != 22) {
							if ((batteryLevel == 5) || (batteryLevel == 15)
									|| (batteryLevel == 25) || (batteryLevel == 50)
									|| (batteryLevel == 75) || (batteryLevel == 95)) {

								if (bateriaActiva) {
									alertTitle = "Alerta Bateria Desligada";
									alertSubtitle = "Alerta Bateria";
									alertMessage = car.getModel() + " Aparelho Desligado da Bateria do Veículo";

									sendCarNotification(car, alertTitle, alertSubtitle, alertMessage);
								}
							}
						}



						//Verificando o alerta respectivo que foi recebido.
						switch (car.getTipodata()) {

							case "powerCut":
							case "ac alarm":
								if (bateriaActiva) {
									alertTitle = "Alerta Bateria Desligada";
									alertSubtitle = "Alerta Bateria";
									alertMessage = car.getModel() + " Aparelho Desligado da Bateria do Veículo";

									sendCarNotification(car, alertTitle, alertSubtitle, alertMessage);
								}

								break;

							case "lowBattery":

								if (bateriaActiva) {
									alertTitle = "Alerta Bateria Fraca";
									alertSubtitle = "Bateria Fraca";
									alertMessage = car.getModel() + " Bateria Fraca Recarregue a bateria";

									sendCarNotification(car, alertTitle, alertSubtitle, alertMessage);
								}

								break;

							case "sos":
							case "et":

								if (a_activo) {
									alertTitle = "Alerta Me Ajude";
									alertSubtitle = "Me Ajude";
									alertMessage = car.getModel() + " Alerta SOS";

									sendCarNotification(car, alertTitle, alertSubtitle, alertMessage);
								}

								break;
						}

						System.out.println("Speed");
						// Needs the threshold reached, speed alerts on, and a report younger than
						// 25 s; with threshold 80 and speed 85, a 10 s old report alerts and a 30
						// s old one does not.
						if (((car.getSpeed()) >= velocidadconfigurada) && notificaciones && (diferenca < 25000)) {
							alertTitle = "Alert zenrania";
							alertSubtitle = "Alert.: " + car.getSpeed() + " Km/h";
							alertMessage = car.getModel();

							sendCarNotification(car, alertTitle, alertSubtitle, alertMessage);
						}


						final int id = car.getId();
						deviceIdKey = String.valueOf(id);



						// Values saved by the previous poll; "3" means none stored yet, so a car's
						// first poll never raises an ignition alert.
						SharedPreferences mShared1 = activity
								.getSharedPreferences(deviceIdKey, Context.MODE_MULTI_PROCESS);
						String ignst = mShared1.getString("ign", "3");
						String ignst2 = mShared1.getString("ign1", "3");

						//captura onoff para ligado e desligado
						if (car.getOnoff().equals("1")) {
							ignitionStatus = " Ligado";
						} else {
							if (car.getOnoff().equals("0")) {
								ignitionStatus = " Desligado";
							}
						}
						// Only for id_tipo_gps 1: alerts when the stored on_off differs from the
						// current one, e.g. stored "0" and now "1" gives a " Ligado" alert.
						if (ala_activa) {
							if (!ignst.equals("3") && Integer.parseInt(car.getTipogps()) == 1) {
								if (!ignst.equals(car.getOnoff())) {
									if (deviceIdKey.equals(String.valueOf(car.getId()))) {

										alertTitle = "Alerta Ignição.: " + ignitionStatus;
										alertSubtitle = "Alerta Ignição";
										alertMessage = "Veículo " + car.getModel() + ignitionStatus;
										sendCarNotification(car, alertTitle, alertSubtitle, alertMessage);
									}
								}
							}
						}

						//captura ignition para ligado e desligado

						if (car.getIgnition().equals("true")) {
							ignitionStatus1 = " Ligado";
						} else {
							if (car.getIgnition().equals("false")) {
								ignitionStatus1 = " Desligado";
							}
						}

						System.out.println("iginicion");
						// Only for id_tipo_gps 17 or 15: compares the stored ignition text with
						// the current "true"/"false" value and alerts on a change.
						if (ala_activa) {
							if (((Integer.parseInt(car.getTipogps()) == 17)
									|| (Integer.parseInt(car.getTipogps()) == 15))
									&& ((!ignst2.equals("3")) && (!ignst2.equals("")))) {

								if (!ignst2.equals(car.getIgnition())) {
									if (deviceIdKey.equals(String.valueOf(car.getId()))) {
										alertTitle = "Alerta Ignição.: " + ignitionStatus1;
										alertSubtitle = "Alerta Ignição";
										alertMessage = "Veículo " + car.getModel() + ignitionStatus1;
										sendCarNotification(car, alertTitle, alertSubtitle, alertMessage);

									}
								}
							}
						}

						// Written after the comparisons above, so "ign" and "ign1" become the
						// previous values for the next poll; apply() saves asynchronously.
						SharedPreferences sh_data_car = activity.getSharedPreferences(deviceIdKey,
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sh_data_car.edit();
						editor.putInt("device_id", car.getId());
						editor.putString("device_plate", car.getPlate());
						editor.putString("device_model", car.getModel());
						editor.putString("device_image", car.getImage());
						editor.putString("device_speed", String.valueOf(car.getSpeed()));
						editor.putString("device_last_lat", String.valueOf(car.getGoogleLat()));
						editor.putString("device_last_long", String.valueOf(car.getGoogleLong()));
						editor.putString("device_last_report", car.getLastReport());
						editor.putString("device_satellites", car.getSatellites());
						editor.putString("device_antena", car.getAntena());
						editor.putString("device_bateria", car.getBateria());
						editor.putString("device_tipogps", car.getTipogps());
						editor.putString("device_tipodata", car.getTipodata());
						editor.putInt("device_tipovehiculo", car.getTipovehiculo());
						editor.putString("device_intervalo_mantenimiento", car.getIntervalomantentamiento());
						editor.putInt("device_course", car.getCourse());
						editor.putString("device_gpspassword", car.getGpspassword());
						editor.putString("device_telefono", car.getTelefono());
						editor.putString("device_nomerua", car.getAddress());
						editor.putString("ign", car.getOnoff());
						editor.putString("ign1", car.getIgnition());
						// Updated only while moving, so it keeps the time of the last report with
						// non-zero speed.
						if (car.getSpeed() > 0)
							editor.putString("device_last_report1", car.getLastReport());

						editor.apply();
						carList.add(car);
					}
				}

			}
			return carList;
		}

		/**
		 * Sends a GET to server_url plus "/api/v1/devices" with the key as the Authorization
		 * header. Returns null with no key argument, on an I/O error, on an empty body or on a
		 * JSON error, which showDevices treats as keep the current list.
		 */
		protected List<Car> fetchDevices(String... params) {
			// These two need to be declared outside the try/catch
			// so that they can be closed in the finally block.
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;

			if (params.length == 0) {
				return null;
			}
			String apiKey = params[0];

			// Contains the JSON response as a string.
			String devicesJsonStr = null;
			try {
				// Construct the URL for the API query.
                String baseUrl = activity.getString(R.string.server_url) + "/api/v1/devices";
				URL url = new URL(baseUrl);

				// Create the request to api, and open the connection
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Authorization", apiKey);

				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				// Read the input stream into a String
				InputStream inputStream = urlConnection.getInputStream();
				// Logs the stream object itself, not the response body.
				Log.i("JSON", inputStream.toString());
				StringBuilder buffer = new StringBuilder();

				reader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				while ((line = reader.readLine()) != null) {
					// Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
					// But it does make debugging a *lot* easier if you print out the completed
					// buffer for debugging.
					buffer.append(line);
					buffer.append("\n");
				}

				if (buffer.length() == 0) {
					// Stream was empty. No point in parsing.
					return null;
				}
				devicesJsonStr = buffer.toString();
				Log.i(tag, devicesJsonStr);

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on success and on every early return, so the connection and reader are
				// released in all cases.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
					}
				}
			}

			try {

				return parseCars(devicesJsonStr);

			} catch (JSONException e) {
				Log.e(tag, e.getMessage(), e);
				e.printStackTrace();
			}

			// This will only happen if there was an error parsing the devices.
			return null;
		}

		/**
		 * A null result leaves the current rows untouched; otherwise the list is replaced and the
		 * active status filter is applied again to the new cars.
		 */
		protected void showDevices(List<Car> carList) {
			if (carList != null) {
				System.out.println("Chegou "+carList.size());
				cars.clear();
				cars.addAll(carList);
				carAdapter.applyStatusFilter(carList, filterState);
			}

		}

		@Override
		protected List<Car> doInBackground(String... params) {
			return fetchDevices(params);
		}

		protected void onPostExecute(List<Car> carList) {
			showDevices(carList);
		}
	}

	/**
	 * "true" highlights Online green, "false" highlights Offline red, and any other value,
	 * including "", highlights All in gray.
	 */
	public void updateFilterButtons(String filterData) {
		switch (filterData) {
			case "true":
				onlineButton.setBackgroundColor(Color.GREEN);
				allButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				offlineButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				break;
			case "false":
				onlineButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				allButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				offlineButton.setBackgroundColor(Color.RED);
				break;
			default:
				onlineButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
				allButton.setBackgroundColor(Color.GRAY);
				offlineButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		}

	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False when there is no active network, as well as when one exists but is not connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for background code, which needs a Context without depending on getActivity().
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so onCreate and its polling
		// thread run once per fragment instance.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		sessionStore = new SessionManager(getActivity().getApplicationContext());

		HashMap<String, String> user = sessionStore.getLoginData();
		// The key must be read before the first refresh, which sends it with the request.
		apiKey = user.get("api_key");

		refreshDevices();

		new Thread(){
			@Override
			public void run() {
				// Sleeps 20 s, then refreshes; after stopped is set, the loop ends once the
				// current sleep finishes, so up to 20 s later.
				while(stopped == 0) {
					SystemClock.sleep(20000);

					refreshDevices();
				}
			}
		}.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_devices, menu);
		initSearchView(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_device, container, false);

		// Fresco is set up before the adapter that lists the cars is built.
		Fresco.initialize(getActivity());

		// Restores the list saved under "CAR" so rows show before the next poll completes.
		if (savedInstanceState != null) {
			cars = savedInstanceState.getParcelableArrayList("CAR");
		} else {
			cars = new ArrayList<>();

		}

		RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.listview_device);

		allButton = (Button) rootView.findViewById(R.id.todosButton);
		onlineButton = (Button) rootView.findViewById(R.id.onlineButton);
		offlineButton = (Button) rootView.findViewById(R.id.offlineButton);

		updateFilterButtons(filterState);

		// On tablets the map fragment replaces fragLayout, but only when the host is HomeActivity;
		// on phones MapActivity is started with the same id and image extras.
		carAdapter = new CarFilterAdapter(getActivity(), cars, new CarListAdapter.OnCarClickListener() {

			@Override
			public void onCarSelected(Car carInfo) {
				if (isTablet()) {
					TrackingMapFragment map = new TrackingMapFragment();
					Bundle bundle = new Bundle();

					Log.i("Script", "carClick: " + carInfo.getIntervalomantentamiento());
					// Non-digits are stripped, so "9999 km" gives 9999 and marks the car
					// HABILITADO false; text with no digits gives 0 and true.
					String auxTextoInfo = carInfo.getIntervalomantentamiento().replaceAll("[\\D]", "");//auxiliar para saber si el veiculo está deshabilitado
					int auxEntero = TextUtils.isEmpty(auxTextoInfo) ? 0 : Integer.parseInt(auxTextoInfo);//convertimos el String en entero para poder comparar
					Log.i("Script", "auxEntero: " + auxEntero);
					if (auxEntero == 9999) {
						bundle.putBoolean("HABILITADO", false);//veiculo deshabilitado
					} else {
						bundle.putBoolean("HABILITADO", true);//veiculo habilitado
					}
					bundle.putInt("EXTRA_DEVICE_ID", carInfo.getId());
					bundle.putString("EXTRA_IMAGE", carInfo.getImage());
					map.setArguments(bundle);

					if (getActivity() != null && getActivity() instanceof HomeActivity) {
						getActivity().getSupportFragmentManager()
								.beginTransaction()
								.replace(R.id.fragLayout, map)
								.commit();
					}
				} else {
					Intent intent = new Intent(getActivity(), MapActivity.class);
					intent.putExtra("EXTRA_DEVICE_ID", carInfo.getId());
					intent.putExtra("EXTRA_IMAGE", carInfo.getImage());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.left_in, R.anim.left_out);
				}
			}
		});

		// Each filter button stores its state first, so the adapter, the button colours and later
		// refreshes all use the same value.
		onlineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterState = "true";
				carAdapter.getFilter().filter(filterState);
				updateFilterButtons(filterState);
			}
		});

		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterState = "";
				carAdapter.getFilter().filter(filterState);
				updateFilterButtons(filterState);

			}
		});

		offlineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterState = "false";
				carAdapter.getFilter().filter(filterState);
				updateFilterButtons(filterState);
			}
		});


		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_swipe);
		// Swiping starts a refresh; the spinner is cleared by refreshDevices after 2 s.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshDevices();
				updateFilterButtons(filterState);
			}
		});



		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		listView.setHasFixedSize(true);
		listView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

		listView.setAdapter(carAdapter);

        return rootView;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same "CAR" key that onCreateView reads back.
		outState.putParcelableArrayList("CAR", cars);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the polling loop started in onCreate.
		stopped = 1;
	}

}
