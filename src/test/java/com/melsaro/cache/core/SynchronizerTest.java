/*
 * Checks when a pending update reaches the extension's table. update alone leaves the row as it
 * was, and the background task writes it later. A change made during a write is written too, and
 * closing the context writes whatever is pending.
 */
package com.melsaro.cache.core;

import static org.junit.Assert.*;

import com.melsaro.cache.example.Employee;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SynchronizerTest extends CacheContextSupport {

	private void updateLevel() {
		Employee employee = employee(1);
		employee.setLevel(4);
		cacheService.update(employee);
		// The row still holds the old level 3 because update only queues the change.
		assertEquals(Integer.valueOf(3), extension.row(1L).getLevel());
	}

	@Test(timeout = 60000)
	public void taskPersistsUpdateOncePerTimeMillisHasPassed() throws InterruptedException {
		updateLevel();
		Synchronizer sync = context.getBean(Synchronizer.class);
		assertEquals(1, sync.getSyncSize());
		// 同步线程每 15 秒检查一次
		while (sync.getSyncSize() > 0) {
			Thread.sleep(200);
		}
		assertEquals(Integer.valueOf(4), extension.row(1L).getLevel());
	}

	@Test(timeout = 60000)
	public void updateMadeWhileTaskPersistsIsPersistedToo() throws InterruptedException {
		updateLevel();
		Employee employee = employee(1);
		CountDownLatch updated = new CountDownLatch(1);
		// afterPersist runs inside persist, so this update lands while the first write is under
		// way. The latch makes the test wait for it, and closing the context must then write level
		// 6.
		extension.setAfterPersist(() -> {
			if (updated.getCount() > 0) {
				employee.setLevel(6);
				cacheService.update(employee);
				updated.countDown();
			}
		});
		updated.await();
		context.close();
		assertEquals(Integer.valueOf(6), extension.row(1L).getLevel());
	}

	@Test
	public void closingTheContextPersistsPendingUpdate() {
		updateLevel();
		context.close();
		assertEquals(Integer.valueOf(4), extension.row(1L).getLevel());
	}
}
