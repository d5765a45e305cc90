/*
 * Lists the screens named in the activity_000_classes array as a two-column grid and starts the
 * screen of a tapped row. That one array sets the row count, the class a tap opens and
 * getActivityClasses, while each row's title is looked up by the same position.
 */
package com.mivorio.dev712412.app759186;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

/**
 * Base of the dashboards: a grid with one row per screen named in activity_000_classes, each
 * showing the screen's title and opening it when tapped.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

	/**
	 * Static, so one gate serves every instance of every subclass; shouldShowAds asks it with the
	 * key "none".
	 */
	private static final MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/** @return the class names of the listed screens, relative to the package */
	public String[] getActivityNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public String[] getActivityClasses() {
		return getActivityNames();
	}

	@Override
	protected String getActivityType() {
		return "Dashboard";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.app_name);
	}

	@Override
	protected boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.dashboard);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		recyclerView.setAdapter(new ScreenAdapter(getActivityNames()));
		// Runs on every creation, including after a configuration change; AppRate checks its own
		// conditions before showing anything.
		AppRate.showRateDialogIfMeetsConditions(this);
	}

	/** Opens the screen at the given index of getActivityNames(). */
	protected void openScreen(int index) {
		// The array holds names relative to the package, so the package name is prefixed, e.g.
		// "Screen1" becomes "<package>.Screen1".
		startActivity(new Intent().setClassName(this, getPackageName() + "." + getActivityNames()[index]));
	}

	private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] names;

		ScreenAdapter(String[] names) {
			this.names = names;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
			// ViewHolder is abstract, so an empty anonymous subclass is enough; the title view is
			// found on each bind rather than cached.
			return new RecyclerView.ViewHolder(row) { };
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView.findViewById(R.id.dashboard_title))
					.setText(MenuActionHelper.getTitle(MivorioRecyclerActivity.this, position));
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time instead of being captured at bind time,
					// so a click follows its row after items move.
					openScreen(holder.getAdapterPosition());
				}
			});
		}

		@Override
		public int getItemCount() {
			return names.length;
		}
	}
}
