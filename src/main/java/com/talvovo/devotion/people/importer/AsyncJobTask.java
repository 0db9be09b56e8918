package com.talvovo.devotion.people.importer;

import android.os.AsyncTask;

/**
 * Takes no parameters, reports Integer progress and yields a Boolean result.
 */
public class AsyncJobTask extends AsyncTask<Void, Integer, Boolean> {
	// No background work is implemented here
	@Override
	protected Boolean doInBackground(Void... constants) {
		throw new AbstractMethodError();
	}


}
