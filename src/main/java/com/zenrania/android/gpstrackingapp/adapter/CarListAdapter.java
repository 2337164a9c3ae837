/*
 * Binds a list of Car records to RecyclerView rows and passes row taps to a listener. Each bind
 * fills one recycled CarViewHolder with the model, a Fresco image fetched from the server, the
 * report time, speed, address and online state, then satellite, GSM, battery and ignition
 * indicators. Those indicators start blank and come from text fields parsed to numbers, with 9999
 * marking an empty or unreadable value. The integer in tipogps picks the battery scale and the
 * ignition source. A per-car SharedPreferences entry tells whether the car may be parked, and
 * subclasses reuse the shared cars list to refilter and redraw.
 */
package com.zenrania.android.gpstrackingapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrania.android.gpstrackingapp.R;
import com.zenrania.android.gpstrackingapp.domain.Car;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CarListAdapter extends RecyclerView.Adapter {

	protected LayoutInflater inflater;
	/**
	 * Kept by reference, not copied, so changes made to it by a subclass or the caller show up on
	 * the next redraw.
	 */
	protected List<Car> cars;
	protected Context context;
	/**
	 * satellites and gsmSignal are overwritten on every bind, so between binds they hold the
	 * values of the row bound last.
	 */
	public int satellites;
	private final OnCarClickListener listener;
	public int gsmSignal;

	public CarListAdapter(Context context, List<Car> cars, OnCarClickListener listener) {

		this.context = context;
		this.cars = cars;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
	}

	@Override
	public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Declared to return CarViewHolder so the cast in onBindViewHolder holds for holders made
		// here.
		return newViewHolder(parent, viewType);

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		bindCar((CarViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return cars.size();
	}

	public CarViewHolder newViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view to its parent itself.
		View view = inflater.inflate(R.layout.list_item_device, parent, false);

		// Ao final dessa funcao o bindCar será chamado automaticamente
		return new CarViewHolder(view);
	}

    /*
     * Formata a data recebida ("yyyy-MM-dd HH:mm:ss" ou "MM-dd-yyyy HH:mm:ss") como HH:mm.
     */
	public String formatTime(String timeLocale) {
		// Accepts "yyyy-MM-dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss", or the same with "T" between date
		// and time. Any failure, null input included, is swallowed and yields null.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String date = null;
		try {
			// A string without "T" is split on "-". A first field above 13 cannot be a month, so
			// the string is read year first; otherwise it is read month first. A first field that
			// is not a number throws and yields null.
			if (timeLocale.contains("T")) {
				String dataValue = timeLocale.replace("T", " ");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = formatter.format(sdf.parse(dataValue));
            }
            else if (Integer.parseInt(timeLocale.split("-")[0]) > 13) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = formatter.format(sdf.parse(timeLocale));
			}
            else {
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				date = formatter.format(sdf.parse(timeLocale));

			}
		}
        catch (Exception e) {
		}
		return date;
	}

    /*
     * Formata a data recebida como dd/MM/yyyy HH:mm.
     */
	public String formatDateTime(String timelocale) {
		// Uses the same three input layouts and the same year-or-month test as formatTime, but
		// keeps the day, month and year; any failure yields null.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String date = null;
		try {
			if (timelocale.contains("T")) {
				String dataValue = timelocale.replace("T", " ");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = formatter.format(sdf.parse(dataValue));
            }
            else if (Integer.parseInt(timelocale.split("-")[0]) > 13) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = formatter.format(sdf.parse(timelocale));
			}
            else {
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				date = formatter.format(sdf.parse(timelocale));
			}
		}
        catch (Exception e) {
		}
		return date;
	}

	public void bindCar(CarViewHolder holder, int position) {

		Car car = this.cars.get(position);

		holder.plateText.setText(car.getModel());
		// The image name is appended as it is, with no encoding, to the server_url string
		// resource.
		String IMG_URL = context.getString(R.string.server_url) + "/images/vehiculos/" + car.getImage();

		// Passing the holder's current controller lets Fresco reuse it for the recycled view, and
		// a tap on a failed image retries the load.
		DraweeController mDraweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(IMG_URL)).setTapToRetryEnabled(true)
            .setOldController(holder.photo.getController()).build();

		holder.photo.setController(mDraweeController);
		// Online cars keep the short HH:mm time; the offline branch below replaces it with the
		// full date and time.
		holder.dateText.setText(this.formatTime(car.getTimeLocal()));
		holder.speedText.setText(car.getSpeed() + " Km/h");
		holder.streetText.setText(car.getAddress());

		if (car.isOnline()) {

			holder.statusIcon.setImageResource(R.drawable.ic_online);

			holder.dateText.setTextColor(Color.parseColor("#0ACE27"));

		}
        else {
			holder.statusIcon.setImageResource(R.drawable.ic_offline);
			holder.dateText.setTextColor(Color.parseColor("#FFFF2F25"));
			holder.dateText.setText(this.formatDateTime(car.getTimeLocal()));
		}

		// Every indicator is reset to the blank icon and empty text first because holders are
		// recycled: a value that no branch below matches would otherwise keep the previous car's
		// reading.
		gsmSignal = 0;
		holder.gsmIcon.setImageResource(R.drawable.ic_00);
		holder.gsmText.setText("");

		Double batteryLevel = 0.00;

		holder.batteryIcon.setImageResource(R.drawable.ic_00);
		holder.batteryText.setText("");

		satellites = 0;
		holder.satIcon.setImageResource(R.drawable.ic_00);
		holder.satText.setText("");

		holder.ignitionIcon.setImageResource(R.drawable.ic_00);
		holder.ignitionText.setText("");

		// Parsed readings feed the bands below; 9999 marks an empty or unreadable field so it can
		// be told apart from a real zero.
		if (!TextUtils.isEmpty(car.getAntena())) {
			try {
				gsmSignal = Integer.parseInt(car.getAntena());
			}
            catch (Exception e) {
				gsmSignal = 9999;
			}
		}
        else {
			gsmSignal = 9999;
		}
		if (!TextUtils.isEmpty(car.getBateria())) {
			try {
				batteryLevel = Double.valueOf(car.getBateria());
			}
            catch (Exception e) {
				batteryLevel = 9999.00;
			}
		}

		else {
			batteryLevel = 9999.00;
		}

		if (!TextUtils.isEmpty(car.getSatellites())) {
			try {
				satellites = Integer.parseInt(car.getSatellites());
			}
            catch (Exception e) {
				satellites = 9999;
			}
		}

		else {

			satellites = 9999;
		}

		// Bands run 10 and up, 5 to 9, 3 to 4, and 0 to 2; the upper bound 9998 keeps the 9999
		// marker out of the top band. A reading of "7" shows the half icon and "7 GPS", and a
		// negative one matches nothing and stays blank.
		if (satellites >= 10 && satellites <= 9998) {
			holder.satIcon.setImageResource(R.drawable.ic_100);
			holder.satText.setText(car.getSatellites() + " GPS");

		}
        else if (satellites >= 5 && satellites <= 9) {
			holder.satIcon.setImageResource(R.drawable.ic_50);
			holder.satText.setText(car.getSatellites() + " GPS");
		}
        else if (satellites >= 3 && satellites <= 4) {
			holder.satIcon.setImageResource(R.drawable.ic_25);
			holder.satText.setText(car.getSatellites() + " GPS");
		}
        else if (satellites >= 0 && satellites <= 2) {
			holder.satIcon.setImageResource(R.drawable.ic_0);
			holder.satText.setText(car.getSatellites() + " GPS");
		}

		else if (satellites == 9999) {
			holder.satIcon.setImageResource(R.drawable.ic_00);
			holder.satText.setText("");
		}
		// GSM uses the satellite bands, with 1 to 2 showing the lowest icon; 0 and 9999 match no
		// branch that sets a reading, so both leave the slot blank.
		if (gsmSignal >= 10 && gsmSignal <= 9998) {
			holder.gsmIcon.setImageResource(R.drawable.ic_100);
			holder.gsmText.setText(car.getAntena() + " GSM");
		}
        else if (gsmSignal >= 5 && gsmSignal <= 9) {
			holder.gsmIcon.setImageResource(R.drawable.ic_50);
			holder.gsmText.setText(car.getAntena() + " GSM");
		}
        else if (gsmSignal >= 3 && gsmSignal <= 4) {
			holder.gsmIcon.setImageResource(R.drawable.ic_25);
			holder.gsmText.setText(car.getAntena() + " GSM");
		}
        else if (gsmSignal == 0 && satellites == 9999 && batteryLevel == 9999) {
			holder.gsmIcon.setImageResource(R.drawable.ic_00);
			holder.gsmText.setText("");

		}
        else if (gsmSignal >= 1 && gsmSignal <= 2) {
			holder.gsmIcon.setImageResource(R.drawable.ic_0);
			holder.gsmText.setText(car.getAntena() + " GSM");
		}
		// tipogps must be an integer string, otherwise Integer.parseInt throws
		// NumberFormatException out of bindCar. Type 17 reports a raw number where a larger value
		// means a lower level: 750 falls in 501 to 1000 and shows 50%.
		if( Integer.parseInt(car.getTipogps()) == 17 ) {

			if (batteryLevel >= 0.00 && batteryLevel <= 100.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_100);
				holder.batteryText.setText("100" + "%");

			}
            else if (batteryLevel >= 101.00 && batteryLevel <= 500.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_75);
				holder.batteryText.setText("75" + "%");

			}
            else if (batteryLevel >= 501.00 && batteryLevel <= 1000.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_50);
				holder.batteryText.setText("50" + "%");

			}
            else if (batteryLevel >= 1001.00 && batteryLevel <= 1500.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_25);
				holder.batteryText.setText("25" + "%");

			}
            else if (batteryLevel >= 1501.00 && batteryLevel <= 9998.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_0);
				holder.batteryText.setText("0" + "%");

			}
            else if (batteryLevel == 9999.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_00);
				holder.batteryText.setText("");

			}

		}
		// Type 22 reports a percentage, shown as the parsed double: "80" picks the 75 icon and
		// shows "80.0%".
		if ( Integer.parseInt(car.getTipogps()) == 22 ) {

			if (batteryLevel == 100 ) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_100);
				holder.batteryText.setText(String.valueOf(batteryLevel) + "%");

			}
            else if (batteryLevel >= 75 && batteryLevel <= 99) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_75);
				holder.batteryText.setText(String.valueOf(batteryLevel) + "%");

			}
            else if (batteryLevel >= 50 && batteryLevel <= 74) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_50);
				holder.batteryText.setText(String.valueOf(batteryLevel) + "%");

			}
            else if (batteryLevel >= 25 && batteryLevel <= 49) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_25);
				holder.batteryText.setText(String.valueOf(batteryLevel) + "%");

			}
            else if (batteryLevel >= 0  && batteryLevel <= 24) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_0);
				holder.batteryText.setText(String.valueOf(batteryLevel) + "%");

			}
            else if (batteryLevel == 9999.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_00);
				holder.batteryText.setText("");

			}


		}
		// Type 19 reports a voltage; a reading under 3.50 matches no band and keeps the blank icon
		// from the reset.
		if( Integer.parseInt(car.getTipogps()) == 19 && batteryLevel != 9999.00 ) {
			// Branches are tested top down, so each band runs up to the next one: 4.15 shows 75%.
			// The 9999 marker (no reading) keeps the blank icon.
			if (batteryLevel >= 4.20) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_100);
				holder.batteryText.setText("100" + "%");

			}
            else if (batteryLevel >= 4.00) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_75);
				holder.batteryText.setText("75" + "%");

			}
            else if (batteryLevel >= 3.80) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_50);
				holder.batteryText.setText("50" + "%");

			}
            else if (batteryLevel >= 3.60) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_25);
				holder.batteryText.setText("25" + "%");

			}
            else if (batteryLevel >= 3.50) {
				holder.batteryIcon.setImageResource(R.drawable.ic_bat_0);
				holder.batteryText.setText("0" + "%");

			}
		}
		// check status
		SharedPreferences prefs = context.getSharedPreferences(String.valueOf(car.getId()),
            Context.MODE_MULTI_PROCESS);
		// status is 3 when no last report is stored for this car and 0 when one is. It becomes 1
		// when that report is more than ten minutes away from now, in either direction because of
		// Math.abs, and the speed is 0. The preferences file is named after the car id, and the
		// stored time must use this format. Example: a report 15 minutes old gives 900000 ms,
		// above 600000, so a stopped car gets status 1.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currentTime = new Date(System.currentTimeMillis());
		int status = 3;
		Date lastTime = null;
		if(!prefs.getString("device_last_report1","").isEmpty()) {
			try {
				lastTime = formatter.parse(prefs.getString("device_last_report1", ""));
			}
            catch (Exception e) {
				e.printStackTrace();
			}
			// An unreadable report counts as fresh: it is stored, but tells no parking time.
			long timeDiff = lastTime == null ? 0 : Math.abs(currentTime.getTime() - lastTime.getTime());
			status = 0;
			if (timeDiff > 600000 && car.getSpeed() == 0) { // 10 min
				status = 1;// may be parked
			}
		}
		// For type 1, a non-empty fuel reading takes over the GSM slot, replacing its icon and
		// text.
		if (Integer.parseInt(car.getTipogps()) == 1) {
			String fuelTank = car.getOil();
			if (!fuelTank.equals("")) {
				holder.gsmIcon.setImageResource(R.drawable.petrol);
				holder.gsmText.setText(fuelTank);
			}
		}
		if (Integer.parseInt(car.getTipogps()) == 1) {
			// Since && binds tighter than ||, the second test reads (onoff 0 and speed 0) or
			// (status 1 and onoff 1), so a car reporting ignition on but parked shows Desligada.
			// An onoff of 0 at speed 40 falls to the third branch and shows Ligada. An onoff of 0
			// at speed 20 matches nothing and stays blank.
			if (car.getOnoff().equals("") || Integer.parseInt(car.getOnoff()) == 3) {
				holder.ignitionIcon.setImageResource(R.drawable.ic_00);
				holder.ignitionText.setText("");
			}
            else if (Integer.parseInt(car.getOnoff()) == 0 && car.getSpeed() == 0 || (status == 1) && Integer.parseInt(car.getOnoff()) == 1) {
				holder.ignitionIcon.setImageResource(R.drawable.ic_chaveoff);
				holder.ignitionText.setText("Desligada");
			}
            else if (Integer.parseInt(car.getOnoff()) == 1 || car.getSpeed() > 30) {
				holder.ignitionIcon.setImageResource(R.drawable.ic_chaveon);
				holder.ignitionText.setText("Ligada");
			}
			// The event type replaces the satellite slot's icon and text, and both spellings of
			// the power events are matched. getTipodata must not be null, as a switch on a null
			// String throws NullPointerException.
			switch (car.getTipodata()) {
				case "powerOn":
                case "poweron":
					holder.satIcon.setImageResource(R.drawable.ic_0);
					holder.satText.setText("Ignição ligada");
					break;
				case "powerOff":
                case "poweroff":
					holder.satIcon.setImageResource(R.drawable.ic_0);
					holder.satText.setText("Ignição desligada");
					break;
				case "sos":
                case "et":
					holder.satIcon.setImageResource(R.drawable.ic_alarmeon);
					holder.satText.setText("Me Ajude");
					break;
				case "tracker":
					holder.satIcon.setImageResource(R.drawable.ic_alarme);
					holder.satText.setText("Tracker");
					break;
				case "ac alarm":
				case "powerCut":
					holder.satIcon.setImageResource(R.drawable.ic_alarmeon);
					holder.satText.setText("Alarme Bateria");
					break;
				case "door alarm":
					holder.satIcon.setImageResource(R.drawable.ic_alarmeon);
					holder.satText.setText("Alarme da Porta");
					break;
				case "lowBattery":
					holder.satIcon.setImageResource(R.drawable.ic_bat_75);
					holder.satText.setText("Bateria Fraca");
					break;
				case "no gps":
					holder.satIcon.setImageResource(R.drawable.ic_0);
					holder.satText.setText("Não GPS");
					break;
				default:
					// Any other non-empty event leaves the satellite reading set above.
					if (TextUtils.isEmpty(car.getTipodata())) {
						// If empty we will display the speedlimit alert
						holder.satIcon.setImageResource(R.drawable.ic_info_grey600_48dp);
						holder.satText.setText("Alerta velocidade");
					}
					break;

			}
		}

		// For types 17, 15 and 13 the on test runs first, so an acc of "true" shows Ligada even
		// when ignition is "0". An ignition of "3" or empty stays blank whatever acc holds.
		if (Integer.parseInt(car.getTipogps()) == 17 || Integer.parseInt(car.getTipogps()) == 15 || Integer.parseInt(car.getTipogps()) == 13 ) {
			if (car.getIgnition().equals("3") || car.getIgnition().equals("")) {
				holder.ignitionIcon.setImageResource(R.drawable.ic_00);
				holder.ignitionText.setText("");
			}
            else if ((car.getIgnition().equals("1") || car.getIgnition().equals("true")) || car.getAcc().equals("true")) {
				holder.ignitionIcon.setImageResource(R.drawable.ic_chaveon);
				holder.ignitionText.setText("Ligada");
			}
            else if ((car.getIgnition().equals("0") || car.getIgnition().equals("false")) || car.getAcc().equals("false")) {
				holder.ignitionIcon.setImageResource(R.drawable.ic_chaveoff);
				holder.ignitionText.setText("Desligada");
			}
		}

		// Speed text colour has three bands: up to 39, 40 to 79, and anything else.
		if (car.getSpeed() <= 39) {
			holder.speedText.setTextColor(Color.parseColor("#FF060EEE"));
		}
        else if (car.getSpeed() >= 40 && car.getSpeed() <= 79) {
			holder.speedText.setTextColor(Color.parseColor("#0ACE27"));
		}
        else {
			holder.speedText.setTextColor(Color.parseColor("#FFFF2F25"));
		}

		// A bloqueio of 0 picks candadocerrado, and any other value picks candado.
		holder.blockIcon.setImageResource(car.getBloqueio() == 0 ? R.drawable.candadocerrado : R.drawable.candado);

		try {
			// The animation replays on every bind, including rebinds after scrolling or filtering;
			// any exception from it is ignored so it cannot abort a bind that has already filled
			// the row.
			YoYo.with(Techniques.Tada).duration(1500L).playOn(holder.rootView);
		}
        catch (Exception ignored) {
		}
	}

	/**
	 * Receives the car of a tapped row.
	 */
	public interface OnCarClickListener {
		void onCarSelected(Car car);
	}

	/**
	 * Looks up each child view once when the row is inflated so that binds reuse the references;
	 * as an inner class it reads the adapter's cars and listener.
	 */
	class CarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView plateText;
		public TextView dateText;
		public SimpleDraweeView photo;
		public ImageView statusIcon;
		public ImageView satIcon;
		public ImageView gsmIcon;
		public ImageView batteryIcon;
		public ImageView ignitionIcon;
		public TextView streetText;
		public TextView speedText;
		public TextView satText;
		public TextView gsmText;
		public TextView batteryText;
		public TextView ignitionText;
		private View rootView;
		private ImageView blockIcon;

		public CarViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;

			statusIcon = (ImageView) itemView.findViewById(R.id.iv_status);

			satIcon = (ImageView) itemView.findViewById(R.id.iv_sinalsat);

			gsmIcon = (ImageView) itemView.findViewById(R.id.iv_sinalgsm);

			batteryIcon = (ImageView) itemView.findViewById(R.id.iv_sinalbat);

			ignitionIcon = (ImageView) itemView.findViewById(R.id.iv_sinalchave);

			plateText = (TextView) itemView.findViewById(R.id.list_item_device_textview);

			dateText = (TextView) itemView.findViewById(R.id.textview4);

			streetText = (TextView) itemView.findViewById(R.id.nomerua);

			speedText = (TextView) itemView.findViewById(R.id.kmh);

			satText = (TextView) itemView.findViewById(R.id.sat);

			gsmText = (TextView) itemView.findViewById(R.id.gsm);

			batteryText = (TextView) itemView.findViewById(R.id.bat);

			ignitionText = (TextView) itemView.findViewById(R.id.chave);

			photo = (SimpleDraweeView) itemView.findViewById(R.id.list_item_device_image);
			blockIcon = (ImageView) itemView.findViewById(R.id.block_status);

			itemView.setOnClickListener(this);

		}

		@Override
		public void onClick(View view) {
			// getLayoutPosition gives the row's position in the current layout at tap time, which
			// indexes the cars list as the adapter last drew it.
			listener.onCarSelected(cars.get(getLayoutPosition()));
		}

	}

}
