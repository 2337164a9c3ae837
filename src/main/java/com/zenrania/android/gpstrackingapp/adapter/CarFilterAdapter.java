/*
 * Narrows the inherited cars list, which the rows are drawn from, and redraws. filteredCars holds
 * the source set that text filtering reads: the constructor copies the starting cars into it, and
 * applyStatusFilter replaces it with a copy of new data. The constraints "true" and "false" pick
 * online or offline cars, and other text matches model or plate by prefix.
 */
package com.zenrania.android.gpstrackingapp.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import com.zenrania.android.gpstrackingapp.domain.Car;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CarFilterAdapter extends CarListAdapter implements Filterable {

	private final Filter filter = new CarFilter();
	private List<Car> filteredCars;

	public CarFilterAdapter(Context context, List<Car> cars, OnCarClickListener listener) {
		super(context, cars, listener);

		filteredCars = new ArrayList<Car>(cars);
	}

	/**
	 * Any onOff other than "true" or "false" shows every car in newCars; an empty newCars leaves
	 * the list empty.
	 */
	public void applyStatusFilter(List<Car> newCars, String onOff) {
		cars.clear();
		filteredCars = new ArrayList<Car>(newCars);
        for (Car car : newCars) {
            switch (onOff) {
                case "true":
                    if (car.isOnline()) {
                        cars.add(car);
                    }
                    break;
                case "false":
                    if(!car.isOnline()) {
                        cars.add(car);
                    }
                    break;
                default: {
                    cars.clear();
                    cars.addAll(newCars);
                }
            }
        }
        notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	class CarFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (TextUtils.isEmpty(prefix)) {
				results.count = filteredCars.size();
				results.values = filteredCars;
			}
            else {
				List<Car> nameList = new ArrayList<Car>();
				for (Car car : filteredCars) {
					Log.i("ON_OFF", String.valueOf(car.isOnline()));
					Log.i("PLATE", String.valueOf(car.getPlate()));
					if (prefix.equals("true")) {
						if (car.isOnline()) {
							nameList.add(car);
						}
						continue;
					}
					if (prefix.equals("false")) {
						if (!car.isOnline()) {
							nameList.add(car);
						}
						continue;
					}

                    if (matchesQuery(car, prefix)) {
                        nameList.add(car);
                    }
				}

				results.values = nameList;
				results.count = nameList.size();

			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the main thread; cars is the list the adapter counts and binds, so it is
			// cleared and refilled in place.
			cars.clear();
			if (results.count != 0) {
				cars.addAll((List<Car>) results.values);
			}
			notifyDataSetChanged();
		}

		private boolean matchesQuery(Car car, CharSequence prefix) {
			// Case is folded with Locale.US on both sides, so the query "ab" matches a plate
			// starting "AB1".
			String query = prefix.toString().toLowerCase(Locale.US);
			return car.getModel().toLowerCase(Locale.US).startsWith(query)
                || car.getPlate().toLowerCase(Locale.US).startsWith(query)
                || car.getPlate().toLowerCase(Locale.US).startsWith(query);
		}

	}
}
