/*
 * Stand-in for CommonsWare's cwac-endless EndlessAdapter, which no registry here serves. Written
 * from the calls the list screens make: it wraps their ListAdapter, shows getPendingView after the
 * wrapped rows while more may come, runs cacheInBackground off the UI thread when that row shows,
 * then appendCachedData on the UI thread, and drops the row once cacheInBackground returned false.
 */
package hk.obvotix.gamway;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private View pendingView;
	private boolean keepOnAppending = true;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	/** The row shown after the wrapped rows while the next ones load. */
	protected abstract View getPendingView(ViewGroup parent);

	/** Loads the next rows off the UI thread; false when there are no more. */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Adds the rows cacheInBackground loaded, on the UI thread. */
	protected abstract void appendCachedData();

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount())
			return wrapped.getView(position, convertView, parent);
		if (pendingView == null) {
			pendingView = getPendingView(parent);
			new AppendTask().execute();
		}
		return pendingView;
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// A thrown exception silently ends loading here, whereas cwac-endless passes it to
			// onException, whose answer decides whether to keep appending.
			try {
				return cacheInBackground();
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean more) {
			keepOnAppending = more;
			pendingView = null;
			appendCachedData();
			notifyDataSetChanged();
		}
	}
}
