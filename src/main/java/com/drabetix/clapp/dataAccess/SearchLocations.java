/*
 * Indexes a flat list of SearchLocation records two ways: by id, keeping input order, and by
 * parent id, as lists of children. On top of these indexes it offers lookups by id, children,
 * parent, host and area text, and nearest distance. getSearchLocations builds one shared instance
 * lazily inside a deferred Rx Observable, using SearchAreas.getAllLocations(). Each
 * SelectionManager reads the maps of the instance that created it, holds a set of chosen ids, caps
 * setSelected at five, notifies listeners, and converts the chosen ids to SearchArea values.
 */
package com.drabetix.clapp.dataAccess;

import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.drabetix.clapplib.SearchArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func0;

public class SearchLocations implements Iterable<SearchLocation> {

	private static final Object searchAreasLock = new Object();
	private static SearchLocations searchLocations;
	/**
	 * Keyed by id; the LinkedHashMap makes iteration, and so findSearchArea's first match, follow
	 * the order of the input list.
	 */
	private LinkedHashMap<Integer, SearchLocation> allLocations = new LinkedHashMap<>();
	/**
	 * Maps a parent id to its children, in input order; a list is created the first time a parent
	 * id is seen.
	 */
	private SparseArrayCompat<List<SearchLocation>> childLocations = new SparseArrayCompat<>();

	public SearchLocations(List<SearchLocation> locations) {
		for(SearchLocation loc: locations) {
			allLocations.put(loc.getId(), loc);
			List<SearchLocation> kids = childLocations.get(loc.getParentId());
			if(kids != null) {
				kids.add(loc);
			} else {
				kids = new ArrayList<>(Arrays.asList(loc));
				childLocations.put(loc.getParentId(), kids);
			}
		}
	}

	public SearchLocation get(int id) {
		// Unknown ids give null.
		return allLocations.containsKey(id)? allLocations.get(id): null;
	}

	public List<SearchLocation> getChildrenOf(int id) {
		// Returns null, not an empty list, when the id has no children.
		return childLocations.get(id);
	}

	public SearchLocation getParentOf(int id) {
		return allLocations.get(allLocations.get(id).getParentId());
	}

	public SearchLocation findSearchArea(String host, String area) {
		for(SearchLocation candidate: this) {
			// The host must be non-empty and equal ignoring case; an empty area matches only
			// candidates whose own area is empty, otherwise both areas must be equal ignoring
			// case, e.g. host "x" with area null finds the host-level entry and skips its
			// sub-areas.
			if((!TextUtils.isEmpty(host) && host.equalsIgnoreCase(candidate.getHost())) &&
				(TextUtils.isEmpty(area)
					? TextUtils.isEmpty(candidate.getArea())
					: !TextUtils.isEmpty(candidate.getArea()) && area.equalsIgnoreCase(candidate.getArea()))) return candidate;
		}

		return null;
	}

	public SearchLocation getNearest(LatLng target) {

		SearchLocation nearest = null;
		double dist;
		double nearestDist = Double.MAX_VALUE;

		for(SearchLocation sa: allLocations.values()) {
			// Only host-level entries (host set, area empty) compete; the method returns null if
			// none exist.
			if(TextUtils.isEmpty(sa.getHost()) || !TextUtils.isEmpty(sa.getArea())) continue;

			dist = SphericalUtil.computeDistanceBetween(target, sa.getLatLng());
			// Distances are in metres; strict less-than keeps the earlier entry on a tie.
			if(dist < nearestDist) {
				nearestDist = dist;
				nearest = sa;
			}
		}

		return nearest;
	}

	public static Observable<SearchLocations> getSearchLocations() {
		return Observable.defer(new Func0<Observable<SearchLocations>>() {
			@Override
			public Observable<SearchLocations> call() {
				// Because of defer, the build runs at subscription time; the lock lets only one
				// caller build, and a failed build leaves the field null so the next subscriber
				// retries.
				synchronized (searchAreasLock){
					if(searchLocations == null){
						try {
							searchLocations = new SearchLocations(SearchAreas.getAllLocations());
						}catch(Exception ex){
							return Observable.error(ex);
						}
					}
					return Observable.just(searchLocations);
				}
			}});
	}

	@Override
	public Iterator<SearchLocation> iterator() {
		return allLocations.values().iterator();
	}

	public SelectionManager getNewSelectionManager() {
		return new SelectionManager();
	}

	public interface SearchAreaSelectionListener {

		void onSelectionChanged(SearchLocation sa, boolean selected);
	}

	public class SelectionManager {

		/**
		 * A HashSet, so getSelected and selectionDescription do not follow selection order.
		 */
		private Set<Integer> selectedLocations = new HashSet<>();
		List<SearchAreaSelectionListener> selectionListeners = new ArrayList<>();

		SelectionManager() {
		}

		public void addListener(SearchAreaSelectionListener listener) {
			selectionListeners.add(listener);
		}

		public void removeListener(SearchAreaSelectionListener listener) {
			selectionListeners.remove(listener);
		}

		public void removeAllListeners() {
			selectionListeners.clear();
		}

		public void setSelections(List<SearchLocation> selections) {
			for (SearchLocation searchLocation : selections) {
				selectedLocations.add(searchLocation.getId());
			}
		}

		public SearchArea[] getSelectedSearchAreas() {
			SearchArea[] sas = new SearchArea[selectedLocations.size()];
			int i = 0;
			SearchLocation loc;
			for (Integer id : selectedLocations) {
				loc = allLocations.get(id);
				// Each SearchArea is given id -1 and copies name, host, area and category set from
				// the location.
				sas[i++] = new SearchArea(-1, loc.getName(), loc.getHost(), loc.getArea(), loc.getCategorySet());
			}

			return sas;
		}

		public List<SearchLocation> getSelected() {
			List<SearchLocation> ss = new ArrayList<>();
			for (Integer id : selectedLocations) {
				ss.add(allLocations.get(id));
			}

			return ss;
		}

		public String selectionDescription() {
			if (selectedLocations.size() == 0) return "No Selection Locations";

			StringBuilder sb = new StringBuilder();
			SearchLocation loc;
			for (Integer id : selectedLocations) {
				loc = allLocations.get(id);
				if (sb.length() > 0) sb.append(", ");
				sb.append(loc.getName());
			}

			return sb.toString();
		}

		public boolean isSelected(int id) {
			return selectedLocations.contains(id);
		}

		public boolean setSelected(int id, boolean selected) {
			if (selected) {
				// At five selections this returns false with no notification, even when the id is
				// already selected; deselecting has no cap.
				if (selectedLocations.size() >= 5) return false;
				selectedLocations.add(id);
			} else {
				selectedLocations.remove(id);
			}

			SearchLocation sa = allLocations.get(id);
			// Listeners are told of every accepted call, even when the set did not change;
			// setSelections and clear notify no one.
			for (SearchAreaSelectionListener listener : selectionListeners) {
				listener.onSelectionChanged(sa, selected);
			}

			return true;
		}

		public void clear() {
			selectedLocations.clear();
		}
	}

}
