package com.mivorio.dev712412.app759186;

/**
 * The launcher: the dashboard with its action bar and content ad.
 */
public class MivorioDashboardActivity extends DashboardActivity {
	@Override
	protected boolean isActionBarHidden() {
		return false;
	}

	@Override
	protected boolean isContentAdEnabled() {
		return true;
	}
}
