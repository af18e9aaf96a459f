/*
 * An AsyncTask with a no-op background step, executed by AppBootstrap at startup.
 */
package app.init;

import android.os.AsyncTask;

class EmptyTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

	}
