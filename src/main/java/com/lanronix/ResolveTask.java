/*
 * Runs a connection attempt on a background thread: it opens a device session, sets up
 * compression, connects, checks the server protocol version, exchanges a language id and converts
 * the launch parameters through Main. Errors are shown through Main.showErrorAndWait. For launch
 * and other unexpected errors the loop tries again while that call returns true, restarting the
 * progress session first. On the UI thread a non-null result goes to Main.launchResolved, and a
 * null one finishes the activity unless the viewport controller is suspended or the activity is
 * already finishing. Main.resolveTask is cleared both on completion and on cancel.
 */
package com.lanronix;

import android.os.AsyncTask;

import com.lanronix.apps.DeviceSession;
import com.lanronix.apps.LaunchException;
import com.lanronix.client.ViewportController;
import com.lanronix.core.LaunchOptions;
import com.lanronix.protocol.GteException;
import com.lanronix.protocol.ProgressListener;
import com.lanronix.guiclient.R;

class ResolveTask extends AsyncTask<com.lanronix.apps.LaunchOptions, Void, LaunchOptions> {
	private ProgressListener session;
	private Main activity;
	
	/**
	 * Read from an integer resource once, in the constructor on the UI thread, and sent during the
	 * exchange.
	 */
	private final short langId;
	
	public ResolveTask(Main activity, ProgressListener session) {
		this.activity = activity;
		this.session = session;

		langId = (short)activity.getResources().getInteger(R.integer.wflangid);
	}

	protected LaunchOptions resolveInBackground(com.lanronix.apps.LaunchOptions... connectParams) {
		DeviceSession device = null;
		LaunchOptions res = null;
		boolean firstAttempt = true;
		try {
		do {				
			try {
				// The first attempt uses the progress started in onPreExecute; each error path
				// ends it, so later attempts begin it again.
				if(!firstAttempt)
					session.begin();
				firstAttempt = false;

				device = new DeviceSession(connectParams[0], activity);
				device.open();				
				
				// A nonzero result from initCompression switches compression off, and the attempt
				// goes on uncompressed.
				if(device.initCompression(6, 1024) != 0)
					device.disableCompression();
		        if (!device.connect(connectParams[0].connWait ? connectParams[0].connWaitTimeout : 0)) {
		        }

		        // Servers that report a version at or below this value are rejected with a
		        // GteException.
		        if (device.getProtocolVersion() > 50661378)
		        {
		            device.exchange(langId);
		            res = Main.toConnectionParams(connectParams[0]);
		            // A cancellation during the exchange discards the result, so handleResult is
		            // never given a result after a cancel.
		            if (isCancelled())
		            {
		                res = null;
		            }                
		        }
		        else
		        	throw new GteException(91, 97, R.string.gtmsg_srv_too_old_for_wfl_uri);	        

		        // progress stays up when the launch goes on
		        if (res == null)
		        	session.end();
		        // Success leaves the loop; the finally block still disconnects the session.
		        break;
			} catch(GteException exception) {
				session.end();
				Main.showErrorAndWait(activity, exception, false);
				break;
			} catch (LaunchException exception) {
				boolean offerDiagnostics = true;
	            // These three codes show the error without offering diagnostics; every other code
	            // offers them.
	            switch (exception.code)
	            {
	                case 2012:	case 2013:	case 2083:
	                    offerDiagnostics = false;
	                    break;                
	            }
				
				session.end();
				if(!Main.showErrorAndWait(activity, exception, offerDiagnostics))
					break;
				// The old session is dropped before a retry so the next pass opens a fresh one,
				// and any disconnect failure is ignored.
				if(device != null) {
					try { device.disconnect(); } catch(Exception ex) {};
					device = null;
				}
			} catch(Throwable t) {
				session.end();
				if(!Main.showErrorAndWait(activity, t, true))
					break;
				if(device != null) {
					try { device.disconnect(); } catch(Exception ex) {};
					device = null;
				}
			}
		} while(true);
		} finally {
			// Whatever session is still open when the loop ends, including after success, is
			// disconnected here.
			if(device != null) {
				try { device.disconnect(); } catch(Exception ex) {};
			}
		}
		return res;
	}
	
	/**
	 * Replaces the activity that the result and error callbacks use from then on.
	 */
	public void setActivity(Main activity) {
		this.activity = activity;
	}
	
	protected void handleResult(LaunchOptions result) {
		if(result != null) {
			// A null result finishes the activity only when the viewport controller has no
			// suspensions and the activity is not already finishing.
			Main.launchResolved(activity, result);
		} else if(ViewportController.getInstance().getSuspendCount() <= 0 && !activity.isFinishing())
			activity.finish();
		Main.resolveTask = null;
	}
	
	@Override
	protected LaunchOptions doInBackground(com.lanronix.apps.LaunchOptions... params) {
		return resolveInBackground(params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Main.resolveTask = null;
	}

	@Override
	protected void onPostExecute(LaunchOptions result) {
		handleResult(result);
	}

	@Override
	protected void onPreExecute() {
		// Shows the resolving message and sets progress to 4000 before the background work starts.
		session.reportError(R.string.msg_progress_resolving_wfl_index);
		session.setProgress(4000);
	}	
}
