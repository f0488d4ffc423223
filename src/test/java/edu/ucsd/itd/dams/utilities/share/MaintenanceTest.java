/*
 * Checks the upkeep side of the Utils classes: indexing clears each class's update counter and
 * connection counts, indexing a relational store runs optimize with the optimizing flag raised, a
 * batch past a class's maximum makes the next write restart the count, and the share and exclusive
 * locks exclude each other. The counters and locks are static per class, so each test has to leave
 * them at rest for the next.
 */
package edu.ucsd.itd.dams.utilities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.RelationalTripleStore;
import edu.ucsd.library.xdre.triplestore.Statement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Test;

public class MaintenanceTest {

	@Test
	public void indexingResetsTheUpdateCount() throws Exception {
		AGTripleStoreUtils ag = (AGTripleStoreUtils) TestStores.open("ts");
		TagTripleStoreUtils tag = (TagTripleStoreUtils) TestStores.open("ts/tags");
		StatusTripleStoreUtils status = (StatusTripleStoreUtils) TestStores.open("ts/status");
		// Each store gets one write so that indexing has an update to clear; the elapsed query
		// time, measured from the reset just made, must be well under a minute.
		for (TripleStoreUtils u : List.of(ag, tag, status)) {
			Identifier s = TestStores.id(u, "bbindex");
			u.insertStatements(List.of(new Statement(s, s, "indexed")), s);
			u.resetQueryStartTime();
			assertTrue(u.getQueryTime() < 60000);
		}
		AGTripleStoreUtils.indexTripleStore(ag);
		TagTripleStoreUtils.indexTripleStore(tag);
		StatusTripleStoreUtils.indexTripleStore(status);
		// The counters are static, so their sum is zero only if all three classes were reset.
		assertEquals(0, AGTripleStoreUtils.getUpdatedCount() + TagTripleStoreUtils.getUpdatedCount()
				+ StatusTripleStoreUtils.getUpdatedCount());
		// Every counted query and update has been uncounted again.
		assertEquals(0, AGTripleStoreUtils.getQueryConnections() + AGTripleStoreUtils.getUpdateConnections()
				+ TagTripleStoreUtils.getQueryConnections() + TagTripleStoreUtils.getUpdateConnections()
				+ StatusTripleStoreUtils.getQueryConnections() + StatusTripleStoreUtils.getUpdateConnections());
		for (TripleStoreUtils u : List.of(ag, tag, status))
			TripleStoreManager.clear(u);
	}

	@Test
	public void indexingARelationalStoreOptimizesIt() throws Exception {
		boolean[] optimizing = {false};
		// The subclass reads the flag from inside optimize, which shows it is raised while
		// optimizing and, with the last check, lowered again afterwards.
		RelationalTripleStore store = new RelationalTripleStore(
				TestStores.props(RelationalTripleStore.class, "relational")) {
			@Override
			public void optimize() {
				optimizing[0] = GenericTripleStoreUtils.isOptimizing();
			}
		};
		GenericTripleStoreUtils.indexTripleStore(new GenericTripleStoreUtils(store, "sts/relational"));
		assertTrue(optimizing[0]);
		assertFalse(GenericTripleStoreUtils.isOptimizing());
	}

	@Test
	public void writesPastMaxUpdateCountStartOptimizing() throws Exception {
		assertOptimizesPast("ts/tags", 300, TagTripleStoreUtils::getUpdatedCount);
		assertOptimizesPast("ts/status", 500, StatusTripleStoreUtils::getUpdatedCount);
	}

	@Test
	public void exclusiveLockIsRefusedWhileAShareLockIsHeld() {
		assertLocks(AGTripleStoreUtils::getShareProcessLock, AGTripleStoreUtils::releaseShareProcessLock,
				AGTripleStoreUtils::getExclusiveTSLock, AGTripleStoreUtils::releaseExclusiveTSLock);
		assertLocks(TagTripleStoreUtils::getShareProcessLock, TagTripleStoreUtils::releaseShareProcessLock,
				TagTripleStoreUtils::getExclusiveTSLock, TagTripleStoreUtils::releaseExclusiveTSLock);
		assertLocks(StatusTripleStoreUtils::getShareProcessLock, StatusTripleStoreUtils::releaseShareProcessLock,
				StatusTripleStoreUtils::getExclusiveTSLock, StatusTripleStoreUtils::releaseExclusiveTSLock);
	}

	/**
	 * With the tag store's maximum of 300, the batch holds 301 statements, so the count passes the
	 * maximum; the single write after it is expected to start the count again at 1.
	 */
	private static void assertOptimizesPast(String name, int max, IntSupplier updatedCount) throws Exception {
		TripleStoreUtils u = TestStores.open(name);
		Identifier s = TestStores.id(u, "bbmax"), p = TestStores.id(u, "bb3652744n");
		List<Statement> batch = new ArrayList<Statement>();
		for (int i = 0; i <= max; i++)
			batch.add(new Statement(s, p, "v" + i));
		u.insertStatements(batch, s);
		assertTrue(updatedCount.getAsInt() > max);
		u.insertStatements(List.of(new Statement(s, p, "last")), s);
		assertEquals(1, updatedCount.getAsInt());
		TripleStoreManager.clear(u);
	}

	/**
	 * A held share lock blocks the exclusive one; once it is released the exclusive lock is
	 * granted and then refuses both a share and a second exclusive, and the final release leaves
	 * no lock behind for later tests.
	 */
	private static void assertLocks(BooleanSupplier share, Runnable releaseShare, BooleanSupplier exclusive,
			Runnable releaseExclusive) {
		assertTrue(share.getAsBoolean());
		assertFalse(exclusive.getAsBoolean());
		releaseShare.run();
		assertTrue(exclusive.getAsBoolean());
		assertFalse(share.getAsBoolean());
		assertFalse(exclusive.getAsBoolean());
		releaseExclusive.run();
		assertTrue(share.getAsBoolean());
		releaseShare.run();
	}
}
