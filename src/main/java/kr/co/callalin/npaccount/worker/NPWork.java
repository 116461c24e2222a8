/*
 * Runs NXToyRequest jobs one after another on a single background thread. run() adds each request
 * to a bounded queue. If the atomic flag shows no worker is active, run() starts pollingJobs(),
 * whose thread takes requests and calls exec() on each until the queue is empty. Each request that
 * has a listener gets a wrapping listener: on error 5002 it creates a CreateNPToken request from
 * the session manager, saves the session if that succeeds, and runs the original request again
 * with its own listener. The nowWorking flag is the only coordination between callers and the
 * worker thread.
 */
package kr.co.callalin.npaccount.worker;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.request.NXToyRequestUtil;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;

public class NPWork {

	/**
	 * The caller that wins the compareAndSet in run() sets this to true, and the worker clears it
	 * when it finds the queue empty; true means a thread is draining the queue.
	 */
	AtomicBoolean nowWorking;
	BlockingQueue<NXToyRequest> workQueue;
	private final Context context;

	NXToyRequest prevRequest;

	public NPWork(Context context) {
		this.context = context;
		this.nowWorking = new AtomicBoolean(false);
		// Capacity 10: add() in run() throws IllegalStateException when ten requests are already
		// waiting.
		workQueue = new ArrayBlockingQueue<NXToyRequest>(10);
	}

	public void run(final NXToyRequest request) {
		// The request is queued before the flag check so that either a running worker or the
		// thread started below will take it.
		workQueue.add(request);
		
		if (nowWorking.compareAndSet(false, true)) {
			pollingJobs();
		} else {
			NXLog.debug("NPWork just add request");
		}
	}

	private void pollingJobs() {
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					NXLog.debug("polloingJobs Start");

					final NXToyRequest request = workQueue.poll();
					// An empty queue ends the thread and clears the flag, so the next run() starts
					// a new one; a request added before the flag cleared is still taken here.
					if (request == null) {
						nowWorking.set(false);
						// If the compareAndSet fails, another caller has already taken the flag
						// and started its own thread, so this thread exits; if it succeeds, this
						// thread keeps ownership and loops.
						if (workQueue.isEmpty() || !nowWorking.compareAndSet(false, true)) {
							NXLog.debug("polling Stop (no jobs)");
							return;
						}
						continue;
					}
					final NXToyRequestListener orgListener = request.getListener();
					
					// A request without a listener runs unchanged, so it gets no token retry.
					if ( orgListener != null ) 
					request.setListener(new NXToyRequestListener() {

						@Override
						public void onComplete(final NXToyResult result) {
							// The retry runs the same request with the original listener attached; a
							// failed refresh passes the original 5002 result on.
							if ( result.errorCode == 5002 ) {
								NXLog.debug("Token Expired ! try create token");
								final NXToySessionManager sessionManager =  NXToySessionManager.getInstance(context);
								NXToyRequest tokenRequest = NXToyRequestUtil.create(NXToyRequestType.CreateNPToken, sessionManager);
								tokenRequest.setListener(new NXToyRequestListener() {
									@Override
									public void onComplete(NXToyResult tokenResult) {
										if ( tokenResult.errorCode == 0 ) {
											NXLog.debug("Token Refresh Success!");
											sessionManager.save();
											// The original listener is put back before re-running,
											// so a second 5002 goes straight to the caller instead
											// of starting another refresh.
											request.setListener(orgListener);
											request.exec();
										} else {
											NXLog.debug("Token Refresh Failed!!");
											orgListener.onComplete(result);
										}
									}
								});
								tokenRequest.exec();
							} else {
								orgListener.onComplete(result);
							}
						}
					});

					// The loop moves to the next queued request once exec() returns.
					request.exec();
					NXLog.debug("pollingJobs Rewind");
				}
			}
		});
		mThread.start();
	}

}
