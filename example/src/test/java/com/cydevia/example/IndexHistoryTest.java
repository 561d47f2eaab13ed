/*
 * Exercises the example's wiring of the index in three groups of tests. The first group creates
 * objects in Example transactions, indexes them and waits for the background history creator. It
 * then checks full-text search, SQL search on the head and at a baseline revision, and history
 * search, whose hits are URIs at a revision. The second group queues reindex commands, runs the
 * reindex jobs and checks the commands file and its done counter. The third group writes files to
 * repository storage and asks CheckoutCallback about them.
 */
package com.cydevia.example;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.boot.StatusFile;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.internal.location.LocationWrapper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.impl.AsyncIndexers;
import com.cydevia.subterra.index.impl.AttachmentIndexerJob;
import com.cydevia.subterra.index.impl.AttachmentIndexerNormal;
import com.cydevia.subterra.index.impl.CheckoutCallback;
import com.cydevia.subterra.index.impl.DBHistoryCreatorJob;
import com.cydevia.subterra.index.impl.DBHistoryCreatorKillerJob;
import com.cydevia.subterra.index.impl.DBNormalHistoryCreator;
import com.cydevia.subterra.index.impl.IndexingJobsStartup;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index database and history, the reindex with its background jobs, and the checkout callback
 * through the example's wiring of the index. The platform keeps one reindex history creator and
 * attachment indexer per process, so all tests share one wired index; each test writes objects of
 * its own.
 */
public class IndexHistoryTest {

    /**
     * As a class rule the folder exists before wire() runs and is deleted after dispose(), so
     * Example and ExampleIndex share one root for the whole class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Example ex;
    private static ExampleIndex ix;

    @BeforeClass
    public static void wire() throws Exception {
        System.setProperty("com.cydevia.platform.startup.workers.dbHistory", "1"); // commands run one after another
        ex = new Example(tmp.getRoot());
        ix = new ExampleIndex(ex, tmp.getRoot());
        // A job started while the status is not "Started OK" waits for the start, as the last job
        // test shows, so this lets every job the tests spawn run at once.
        StatusFile.getInstance().setStatus("Started OK");
    }

    @AfterClass
    public static void dispose() {
        // Disposed in reverse order of creation, since the index was built on the Example.
        ix.dispose();
        ex.dispose();
    }

    /**
     * Opens a transaction, creates the object, sets any given values in that same transaction and
     * commits, so the object's first revision already carries the values.
     */
    private static SubterraURI create(String title, Object... keyValues) throws Exception {
        ex.begin("create");
        SubterraURI uri = ex.create(null, title);
        if (keyValues.length > 0) {
            update(uri, keyValues);
        }
        ex.commit();
        return uri;
    }

    /** Sets the values in the running transaction. */
    private static void update(SubterraURI uri, Object... keyValues) throws Exception {
        IDataObject obj = ex.read(uri);
        // keyValues alternate key and value: ("title", "Beta final") sets title at i = 0; an odd
        // count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.setValue((String) keyValues[i], keyValues[i + 1]);
        }
        ex.engine.updateObjects(Collections.singleton(obj));
    }

    /**
     * Index 0 is the creation and index 1 the next change, an update or a deletion, as the tests
     * read them.
     */
    private static List<HistoryRevision> revisions(SubterraURI uri) {
        return ex.engine.getHistoryRevisions(uri);
    }

    private static String revision(SubterraURI uri, int i) {
        return revisions(uri).get(i).getRevision();
    }

    private static List search(String query) throws Exception {
        // Copied into an ArrayList so that assertEquals with asList compares elements in order,
        // whatever collection type the index returns.
        return new ArrayList(ix.index.searchIndex(Example.PROTOTYPE, query, "id"));
    }

    private static List searchHistory(String query) throws Exception {
        // Hits here are URIs at a revision, so the tests compare them with ex.atRevision.
        return new ArrayList(ix.index.searchIndex(Example.PROTOTYPE, query, "id", 0, -1, true));
    }

    private static String titleIs(String title) {
        // Matches the exact stored value of the field row named title, so "Alpha report" does not
        // match "Alpha".
        return "SELECT URI FROM FIELDS WHERE NAME = 'title' AND VAL = '" + title + "'";
    }

    private static File reindexDir() {
        // Holds the commands file and the commands.done status file that the reindex tests read.
        return new File(System.getProperty("workDir"), "database");
    }

    /** Runs the reindex history job, as the platform does, and waits for it. */
    private static JobStatusType runHistoryJob(IProgressMonitor progress) throws Exception {
        // Spawns a new unit from the registered factory each time, so the job can be run again
        // after it has ended; progress may be null.
        DBHistoryCreatorJob factory = (DBHistoryCreatorJob) ix.jobs.getJobUnitFactory(DBHistoryCreatorJob.JOB_NAME);
        ix.jobs.spawnJob(factory.createJobUnit(DBHistoryCreatorJob.JOB_LABEL), progress).schedule();
        return ix.jobs.waitForJob(DBHistoryCreatorJob.JOB_NAME).getType();
    }

    // the index database and the history

    @Test
    public void indexWritesReachTheDatabaseAndTheHistory() throws Exception {
        SubterraURI uri = create("Alpha report");
        ix.index.addToIndex(asList(uri));
        // History is written in the background, so searches on it are only valid after this wait.
        DBNormalHistoryCreator.waitUntilEverythingIsProcessed();

        assertEquals(asList(uri), search("title:alpha"));
        assertEquals(asList(uri), ix.index.sqlSearch(titleIs("Alpha report")));
        String created = revision(uri, 0);
        assertEquals(asList(ex.atRevision(uri, created)), searchHistory("title:alpha"));
        assertEquals(asList(uri), ix.index.sqlSearchInBaseline(titleIs("Alpha report"), created, false));
        // A baseline one below the creation revision comes before the object existed: created "42"
        // gives baseline "41" and no hit.
        assertEquals(asList(), ix.index.sqlSearchInBaseline(titleIs("Alpha report"), String.valueOf(Long.parseLong(created) - 1), false));
    }

    @Test
    public void historySearchFindsTheOldValueOfAnUpdatedObject() throws Exception {
        SubterraURI uri = create("Beta draft");
        ix.index.addToIndex(asList(uri));
        DBNormalHistoryCreator.waitUntilEverythingIsProcessed(); // history keeps the last revision when its command runs
        ex.begin("update");
        update(uri, "title", "Beta final");
        ex.commit();
        ix.index.refreshIndex(asList(uri));
        DBNormalHistoryCreator.waitUntilEverythingIsProcessed();

        assertEquals(asList(), search("title:draft"));
        assertEquals(asList(), ix.index.sqlSearch(titleIs("Beta draft")));
        // The old title is only in the history, at the creation revision.
        assertEquals(asList(ex.atRevision(uri, revision(uri, 0))), searchHistory("title:draft"));
        assertEquals(asList(ex.atRevision(uri, revision(uri, 1))), searchHistory("title:final"));
        assertEquals(asList(uri), ix.index.sqlSearchInBaseline(titleIs("Beta draft"), revision(uri, 0), false));
    }

    @Test
    public void removedObjectIsMarkedDeletedInHistory() throws Exception {
        SubterraURI uri = create("Gamma obsolete");
        ix.index.addToIndex(asList(uri));
        DBNormalHistoryCreator.waitUntilEverythingIsProcessed();
        ex.begin("remove");
        ex.engine.removeObjects(Collections.singleton(uri));
        ex.commit();
        // The object is removed from storage and committed first, so the history creator records
        // the deletion at a new revision.
        ix.index.removeFromIndex(asList(uri));
        DBNormalHistoryCreator.waitUntilEverythingIsProcessed();

        assertEquals(asList(), search("title:gamma"));
        assertEquals(asList(), ix.index.sqlSearch(titleIs("Gamma obsolete")));
        String deleted = revision(uri, 1);
        // The second revision is the deletion mark.
        assertTrue(revisions(uri).get(1).isDeleted());
        assertEquals(asList(), ix.index.sqlSearchInBaseline(titleIs("Gamma obsolete"), deleted, false));
        // The last argument lets deleted objects match, so only this query finds the object at its
        // deletion revision.
        assertEquals(asList(uri), ix.index.sqlSearchInBaseline(titleIs("Gamma obsolete"), deleted, true));
        // At the creation revision the object still existed and matches.
        assertEquals(asList(uri), ix.index.sqlSearchInBaseline(titleIs("Gamma obsolete"), revision(uri, 0), false));
    }

    // the reindex and its background jobs

    @Test
    public void reindexStoresCommandsThatTheStartedJobsRun() throws Exception {
        SubterraURI changed = create("Delta one");
        ex.begin("update");
        update(changed, "title", "Delta two");
        ex.commit();
        // The attachment list is set in the creating transaction, so the first revision already
        // has it.
        SubterraURI attached = create("Epsilon", "attachments", new ArrayList(asList("epsilon-spec.odt")));
        SubterraURI removed = create("Zeta gone");
        ex.begin("remove");
        ex.engine.removeObjects(Collections.singleton(removed));
        ex.commit();

        AsyncIndexers reindex = ix.index.getReindexAsyncIndexers();
        // Counts are read first because the shared indexers may still hold commands from earlier
        // tests.
        int history = reindex.historyCreator.getCommandsCount();
        int attachments = reindex.attachmentIndexer.getCommandsCount();
        ix.index.reindexHeadAndHistory(new ArrayList(asList(changed, attached)), reindex);
        ix.index.reindexHistoryDeleted(new ArrayList(asList(removed)), reindex);
        // Two calls give two history commands, though the first call passes two objects.
        assertEquals(history + 2, reindex.historyCreator.getCommandsCount());
        assertEquals(attachments + 1, reindex.attachmentIndexer.getCommandsCount());
        // Commands are kept on disk, where the started jobs read them.
        assertTrue(new File(reindexDir(), "commands").length() > 0);
        assertEquals(asList(changed), search("title:delta")); // the head is reindexed at once
        // Attachments and history are left to the background jobs, so neither is searchable yet.
        assertEquals(asList(), search("attachments:epsilon*"));
        assertEquals(asList(), searchHistory("title:delta"));

        // Constructing the startup starts the attachment indexer and history creator jobs, which
        // run the stored commands.
        new IndexingJobsStartup();
        assertEquals(JobStatusType.STATUS_TYPE_OK, ix.jobs.waitForJob(AttachmentIndexerJob.JOB_NAME).getType());
        assertEquals(JobStatusType.STATUS_TYPE_OK, ix.jobs.waitForJob(DBHistoryCreatorJob.JOB_NAME).getType());

        assertEquals(asList(attached), search("attachments:epsilon*"));
        // After the jobs run, the history has both the old and the new title, each at its own
        // revision.
        assertEquals(asList(ex.atRevision(changed, revision(changed, 0))), searchHistory("title:one"));
        assertEquals(asList(ex.atRevision(changed, revision(changed, 1))), searchHistory("title:two"));
        String deleted = revision(removed, 1);
        assertEquals(asList(), ix.index.sqlSearchInBaseline(titleIs("Zeta gone"), deleted, false));
        assertEquals(asList(removed), ix.index.sqlSearchInBaseline(titleIs("Zeta gone"), deleted, true));
    }

    @Test
    public void reindexResumesFromItsStatusFiles() throws Exception {
        AsyncIndexers reindex = ix.index.getReindexAsyncIndexers();
        // A first run drains commands left by other tests, so done counts every stored command.
        assertEquals(JobStatusType.STATUS_TYPE_OK, runHistoryJob(null));
        int done = reindex.historyCreator.getCommandsCount();
        File status = new File(reindexDir(), "commands.done");
        // The file holds the zero-based index of the last command done: with done = 5 it reads
        // "4".
        assertEquals(String.valueOf(done - 1), Files.readAllLines(status.toPath()).get(0));

        SubterraURI uri = create("Eta late");
        // Adds one command, so the count becomes done + 1.
        ix.index.reindexHeadAndHistory(new ArrayList(asList(uri)), reindex);
        final Map<String, Integer> seen = new HashMap<String, Integer>();
        // beginTask records the total and worked keeps only its first value via putIfAbsent, which
        // is the resume point.
        IProgressMonitor progress = new NullProgressMonitor() {
            @Override
            public void beginTask(String name, int totalWork) {
                seen.put("total", totalWork);
            }

            @Override
            public void worked(int work) {
                seen.putIfAbsent("first", work);
            }
        };
        assertEquals(JobStatusType.STATUS_TYPE_OK, runHistoryJob(progress));
        assertEquals(Integer.valueOf(done), seen.get("first")); // starts after the commands done before
        assertEquals(Integer.valueOf(done + 2), seen.get("total")); // the commands done before, the new command and the end
        // With done = 5: first worked is 5, the total is 7, and the file now reads "5", the index
        // of the new command.
        assertEquals(String.valueOf(done), Files.readAllLines(status.toPath()).get(0));
        assertEquals(asList(ex.atRevision(uri, revision(uri, 0))), searchHistory("title:eta"));
    }

    @Test
    public void killerJobCancelsRunningReindex() throws Exception {
        AsyncIndexers reindex = ix.index.getReindexAsyncIndexers();
        // Drains earlier commands, so the two commands queued below are the only work of the next
        // run.
        assertEquals(JobStatusType.STATUS_TYPE_OK, runHistoryJob(null));
        SubterraURI first = create("Theta first");
        SubterraURI second = create("Iota second");
        // Two separate calls give two commands, so cancelling after the first leaves the second
        // undone.
        ix.index.reindexHeadAndHistory(new ArrayList(asList(first)), reindex);
        ix.index.reindexHeadAndHistory(new ArrayList(asList(second)), reindex);

        // A one-element array lets the anonymous monitor hand back the killer's status.
        final JobStatusType[] killed = new JobStatusType[1];
        IProgressMonitor progress = new NullProgressMonitor() {
            private int calls;

            @Override
            public void worked(int work) {
                if (++calls == 2) { // after the first command: the resume point, then each command
                    try {
                        DBHistoryCreatorKillerJob killer = (DBHistoryCreatorKillerJob) ix.jobs.getJobUnitFactory(DBHistoryCreatorKillerJob.JOB_NAME);
                        // Scheduled and joined inside the history job's callback, so the killer
                        // runs while the history job is still running and ends before it goes on.
                        IJob job = ix.jobs.spawnJob(killer.createJobUnit(DBHistoryCreatorKillerJob.JOB_LABEL), null);
                        job.schedule();
                        job.join();
                        killed[0] = job.getStatus().getType();
                    } catch (Exception e) {
                        // worked cannot throw checked exceptions, so they are wrapped.
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        assertEquals(JobStatusType.STATUS_TYPE_CANCELLED, runHistoryJob(progress));
        assertEquals(JobStatusType.STATUS_TYPE_OK, killed[0]);
        // The first command was done before the cancel; the second was not.
        assertEquals(1, searchHistory("title:theta").size());
        assertEquals(asList(), searchHistory("title:iota"));

        assertEquals(JobStatusType.STATUS_TYPE_OK, runHistoryJob(null)); // the next run does the rest
        assertEquals(asList(ex.atRevision(second, revision(second, 0))), searchHistory("title:iota"));
    }

    @Test
    public void jobsRunAgainAfterARunWhoseStartupWaitThrew() throws Exception {
        String[][] jobs = { { AttachmentIndexerJob.JOB_NAME, AttachmentIndexerJob.JOB_LABEL }, { DBHistoryCreatorJob.JOB_NAME, DBHistoryCreatorJob.JOB_LABEL } };
        for (String[] job : jobs) {
            String name = job[0];
            String label = job[1];
            IJobUnitFactory factory = ix.jobs.getJobUnitFactory(name);
            // With this status a new job waits for the start, which the interrupt below ends with
            // an exception.
            StatusFile.getInstance().setStatus("Starting");
            try {
                ix.jobs.spawnJob(factory.createJobUnit(label), null).schedule();
                // The job's thread is found by its name, "Job: " followed by the label.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("Job: " + label)) {
                        t.interrupt(); // ends the job's wait for the start with an exception
                    }
                }
                assertEquals(JobStatusType.STATUS_TYPE_FAILED, ix.jobs.waitForJob(name).getType());
            } finally {
                // Restored in finally, so later jobs do not wait for the start even when the
                // assertion fails.
                StatusFile.getInstance().setStatus("Started OK");
            }
            // A fresh unit from the same factory runs normally after the failed run.
            ix.jobs.spawnJob(factory.createJobUnit(label), null).schedule();
            // The job name is the assertion message, telling which of the two jobs failed.
            assertEquals(name, JobStatusType.STATUS_TYPE_OK, ix.jobs.waitForJob(name).getType());
        }
    }

    @Test
    public void attachmentOfPartiallyAsyncIndexIsIndexed() throws Exception {
        SubterraURI uri = create("Kappa");
        // Indexed before the attachment is added, so the later refresh takes the path that queues
        // attachments.
        ix.index.addToIndex(asList(uri));
        ex.begin("attach");
        update(uri, "attachments", new ArrayList(asList("kappa-photo.png")));
        ex.commit();
        ix.index.refreshIndex(asList(uri)); // refreshes the other fields and queues the attachments
        // Waits on the normal attachment indexer, not the reindex one.
        AttachmentIndexerNormal.waitUntilEverythingIsProcessed();

        assertEquals(asList(uri), search("attachments:kappa*"));
        assertEquals(asList(uri), ix.index.sqlSearch("SELECT URI FROM FIELDS WHERE NAME = 'attachments' AND VAL = 'kappa-photo.png'"));
    }

    // the checkout callback

    private static ILocation documents() {
        // The documents folder in the repository named "default"; locations below it are checked
        // out.
        return Location.getLocationWithRepository("default", "/Demo/documents");
    }

    private static void write(IFileStorage files, ILocation file, String content) throws Exception {
        // Parent folders are made first, since create needs the parent to exist; call inside a
        // transaction.
        files.makeFolders(file.getParentLocation());
        files.create(file);
        files.setContent(file, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void checkoutCallbackAnswersAboutRepositoryLocations() throws Exception {
        IFileStorage files = ex.engine.getFileStorage();
        ILocation todo = documents().append("notes/todo.txt");
        ex.begin("documents");
        write(files, todo, "Buy milk");
        write(files, documents().append("readme.txt"), "Read me");
        ex.commit();
        // A single shared instance answers from the committed repository content.
        CheckoutCallback checkout = CheckoutCallback.INSTANCE;

        assertTrue(checkout.exists(todo));
        assertTrue(checkout.isFile(todo));
        assertFalse(checkout.isFolder(todo));
        assertTrue(checkout.isFolder(todo.getParentLocation()));
        assertFalse(checkout.exists(documents().append("notes/missing.txt")));
        assertEquals("Buy milk", new String(checkout.getContent(todo), StandardCharsets.UTF_8));
        // The callback gives the revision as a long, so the storage's string revision is parsed to
        // compare.
        assertEquals(Long.parseLong(files.getLastChangedRevision(todo)), checkout.getLatestRevision(todo));
        Map<ILocation, Boolean> subs = new HashMap<ILocation, Boolean>();
        for (Object sub : checkout.getSubLocations(documents())) {
            subs.put(((LocationWrapper) sub).getLocation(), ((LocationWrapper) sub).isFolder());
        }
        Map<ILocation, Boolean> expected = new HashMap<ILocation, Boolean>();
        expected.put(todo.getParentLocation(), true);
        expected.put(documents().append("readme.txt"), false);
        assertEquals(expected, subs);
    }

    @Test
    public void checkoutCallbackRefusesLocationsOutsideTheCheckedOutFolders() throws Exception {
        try {
            // /Demo/objects is not below any checked-out folder, so the callback throws.
            CheckoutCallback.INSTANCE.exists(Location.getLocationWithRepository("default", "/Demo/objects"));
            // Reached only if no exception was thrown.
            fail();
        } catch (IllegalStateException e) {
            // only below documents, modules, _wiki and .cydevia are locations checked out
        }
    }
}
