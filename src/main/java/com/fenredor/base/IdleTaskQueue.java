package com.fenredor.base;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * A task queue that waits until a flag is switched from non-idle to idle before executing any tasks. Tasks can be
 * enqueued at any point (even when the queue is already idle), and will be run immediately if the queue is idle and
 * nothing is pending, or enqueued if not.
 * Pending tasks are run one at a time through a handler, with a short delay between them.
 * When the queue is flushed, tasks whose isReady() returns false are skipped.
 */
public class IdleTaskQueue {

	private LinkedList<IdleTask> pending;
	private final static int DRAIN = 42;
	private QueueHandler handler;
	/**
	 * Pause between queued tasks while draining through the handler.
	 */
	private long delayMillis = 15;
	private boolean idle;
	private static IdleTaskQueue instance;
	private boolean destroyed;

	private IdleTaskQueue() {
	}

	public static IdleTaskQueue getInstance() {
		if (instance == null)
			instance = new IdleTaskQueue();
		return instance;
	}

	/**
	 * Runs every remaining task at once on the calling thread and cancels any scheduled drain, so
	 * no task runs twice.
	 */
	private void drain() {
		if (handler != null) {
			handler.cancelDrain();
		}

		if (pending != null) {
			for (;;) {
				IdleTask task = pending.poll();
				if (task == null)
					break;
				else if (task.isReady())
					task.run();
			}
		}
	}

	public void enqueue(IdleTask task) {
		if (destroyed)
			throw new IllegalStateException("object already destroyed");

		// Runs at once only when idle with nothing waiting, so a new task never overtakes earlier
		// ones that are still queued.
		if (idle && (pending == null || pending.isEmpty()))
			task.run();
		else {
			if (pending == null)
				pending = new LinkedList<IdleTask>();
			pending.add(task);
		}
	}

	public void resume() {
		if (destroyed)
			throw new IllegalStateException("object already destroyed");

		idle = true;
		if (pending != null && !pending.isEmpty()) {
			if (handler == null)
				handler = new QueueHandler(new WeakReference<IdleTaskQueue>(this));
			handler.scheduleDrain();
		}
	}

	public void flush() {
		if (destroyed)
			throw new IllegalStateException("object already destroyed");

		drain();
		// A flushed queue is always destroyed as well, so flush can be called only once.
		destroy();
	}

	/**
	 * After this every public method throws; clearing the instance makes getInstance build a fresh
	 * queue.
	 */
	public void destroy() {
		if (destroyed)
			throw new IllegalStateException("object already destroyed");
		destroyed = true;
		if (handler != null) {
			handler.cancelDrain();
			handler = null;
		}

		pending = null;
		instance = null;
	}

	private static class QueueHandler extends Handler {

		/**
		 * Held weakly so that a pending message does not keep a destroyed queue alive.
		 */
		private WeakReference<IdleTaskQueue> queueRef;

		QueueHandler(final WeakReference<IdleTaskQueue> queueRef) {
			this.queueRef = queueRef;
		}

		private void scheduleDrain() {
			IdleTaskQueue queue = queueRef.get();
			if (queue != null && queue.pending != null) {
				sendEmptyMessage(DRAIN);
			}
		}

		private void cancelDrain() {
			removeMessages(DRAIN);
		}

		@Override
		public void handleMessage(final Message msg) {
			IdleTaskQueue queue = queueRef.get();
			// Runs at most one task per message, then posts itself again while tasks remain.
			if (queue != null && queue.idle && queue.pending != null) {
				IdleTask task = queue.pending.poll();
				if (task != null) {
					task.run();
				}
				// A task may have flushed or destroyed the queue, which drops pending.
				if (queue.pending != null && !queue.pending.isEmpty()) {
					sendEmptyMessageDelayed(DRAIN, queue.delayMillis);
				}
			}
		}
	}

	public interface IdleTask {
		/**
		 * Called when the queue is flushed to determine whether a task is still valid.
		 * This will typically return true, except for a case where the task has been cancelled after enqueue.
		 */
		boolean isReady();

		/**
		 * Called by the idle task queue to consume a task’s contents.
		 */
		void run();
	}

	public abstract static class DefaultIdleTask implements IdleTask {
		public boolean isReady() {
			return true;
		}
	}
}
