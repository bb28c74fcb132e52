/*
 * Tests MappedAppdata with Book on collections named by a random UUID. It covers saving, loading
 * by id, finding by a property, listing, filtering and deleting, each in both its blocking and its
 * callback form, and a Location round trip through _geoloc. It also checks that a bad mapping, or
 * a call made without the mapped class, is refused. The last test reads the metadata under _kmd:
 * its creator, its write access and its access list, and how a save writes them back.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import com.bralelio.exception.MappingException;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MappedAppdataTest {

    /**
     * Each call names a fresh collection, so a test sees only the books it saved itself.
     */
    private static MappedAppdata shelf(KCSClient client) {
        return client.mappeddata(Book.class, "books-" + UUID.randomUUID());
    }

    private static List<String> titles(List<Book> books) {
        List<String> titles = new ArrayList<String>();
        for (Book book : books) {
            titles.add(book.getTitle());
        }
        // Sorted, because the tests do not rely on the order the back end returns books in.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void savesLoadsFindsFetchesAndDeletesMappedEntities() throws Throwable {
        KCSClient client = Backend.client();
        MappedAppdata shelf = shelf(client);
        Book dune = new Book("Dune", 412);
        Book saved = shelf.save(dune);
        // Save sets the id on the object passed in, and the Book it returns carries the same id.
        assertNotNull(dune.getId());
        assertEquals(dune.getId(), saved.getId());
        Backend.Outcome<Book> savedAsync = new Backend.Outcome<Book>();
        shelf.save(new Book("Emma", 300), savedAsync.scalar());
        String emma = savedAsync.get().getId();

        Book loaded = shelf.load(new Book(), dune.getId());
        assertEquals("Dune", loaded.getTitle());
        assertEquals(412, loaded.getPages());
        Backend.Outcome<Book> found = new Backend.Outcome<Book>();
        // Only Emma has 300 pages, so findBy must answer her id.
        shelf.findBy(new Book(), "pages", 300, found.scalar());
        assertEquals(emma, found.get().getId());

        assertEquals(Arrays.asList("Dune", "Emma"), titles(shelf.<Book>all()));
        // The criterion stays on the shelf, so both fetch and fetchByFilterCriteria apply it; all
        // does not, and still returns two books.
        shelf.addFilterCriteria("pages", ">", 350);
        assertEquals(Arrays.asList("Dune"), titles(shelf.<Book>fetch()));
        Backend.Outcome<List<Book>> fetched = new Backend.Outcome<List<Book>>();
        shelf.fetchByFilterCriteria(Backend.Outcome.list(fetched));
        assertEquals(Arrays.asList("Dune"), titles(fetched.get()));
        Backend.Outcome<List<Book>> all = new Backend.Outcome<List<Book>>();
        shelf.all(Backend.Outcome.list(all));
        assertEquals(2, all.get().size());

        shelf.delete(dune.getId());
        Backend.Outcome<Void> deleted = new Backend.Outcome<Void>();
        shelf.delete(emma, deleted.scalar());
        deleted.get();
        // Both deletes have finished by now: the blocking one by returning, the callback one
        // through deleted.get().
        assertEquals(0, shelf.all(Book.class).size());
    }

    @Test
    public void aLocationRoundTripsAsGeoloc() throws Throwable {
        MappedAppdata shelf = shelf(Backend.client());
        Book book = new Book("Ulysses", 730);
        // The provider string only serves to construct a Location; the longitude and latitude are
        // what must round-trip.
        Location dublin = new Location("test");
        dublin.setLongitude(-6.26);
        dublin.setLatitude(53.35);
        book.setPlace(dublin);
        shelf.save(book);
        Book loaded = shelf.load(new Book(), book.getId());
        assertEquals(-6.26, loaded.getPlace().getLongitude(), 1e-9);
        assertEquals(53.35, loaded.getPlace().getLatitude(), 1e-9);
        // all is checked too, so a listed book must also rebuild the Location from _geoloc.
        assertEquals(53.35, shelf.<Book>all().get(0).getPlace().getLatitude(), 1e-9);
    }

    /**
     * A mapping the test controls. The no-argument form is empty, so save must refuse it; the
     * other constructor supplies a mapping without _id.
     */
    public static class Unmapped implements MappedEntity {
        private String title;
        private final List<MappedField> mapping;

        public Unmapped() {
            this(Collections.<MappedField>emptyList());
        }

        Unmapped(List<MappedField> mapping) {
            this.mapping = mapping;
        }

        @Override
        public List<MappedField> getMapping() { return mapping; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
    }

    @Test
    public void mappingErrorsAndAMissingClassAreRefused() throws Throwable {
        KCSClient client = Backend.client();
        // Created without a class, unlike shelf(), so the calls below that need the mapped class
        // have none to use.
        MappedAppdata shelf = client.mappeddata("books-" + UUID.randomUUID());
        try {
            shelf.save(new Unmapped());
            fail("an empty mapping must be refused");
        } catch (MappingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("getMapping() must not return null or empty list"));
        }
        try {
            shelf.save(new Unmapped(Arrays.asList(new MappedField("title", "title"))));
            fail("a mapping without _id must be refused");
        } catch (MappingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The '_id' field must be mapped"));
        }
        Backend.Outcome<Object> saved = new Backend.Outcome<Object>();
        shelf.save(new Unmapped(), saved.scalar());
        // In the callback form, the same mapping error arrives through onFailure instead of being
        // thrown.
        assertEquals(MappingException.class, saved.error().getClass());

        Backend.Outcome<List<Book>> fetched = new Backend.Outcome<List<Book>>();
        shelf.fetch(Backend.Outcome.list(fetched));
        // Without the class, fetch fails through its callback with IllegalArgumentException, while
        // all throws IllegalStateException from the call itself.
        assertEquals(IllegalArgumentException.class, fetched.error().getClass());
        try {
            shelf.all(Backend.Outcome.list(new Backend.Outcome<List<Book>>()));
            fail("all needs the mapped class");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void metadataComesBackAndItsAclIsWrittenBack() throws Throwable {
        KCSClient client = Backend.client();
        // The test relies on userWithUsername making the new user current, so the book below is
        // saved as owner and its creator must be owner.
        BralelioUser owner = client.userWithUsername("owner-" + UUID.randomUUID(), "pw");
        String books = "books-" + UUID.randomUUID();
        MappedAppdata shelf = client.mappeddata(Book.class, books);
        Book book = new Book("Dune", 412);
        shelf.save(book);
        BralelioMetadata meta = shelf.<Book>load(new Book(), book.getId()).getMeta();
        assertEquals(owner.getId(), meta.getCreatorId());
        assertNotNull(meta.getLastModifiedTime());
        assertTrue(meta.hasWriteAccess());

        // Creating reader makes reader current; reader did not create the book, so its metadata
        // shows no write access.
        BralelioUser reader = client.userWithUsername("reader-" + UUID.randomUUID(), "pw");
        Book seen = shelf.load(new Book(), book.getId());
        assertFalse(seen.getMeta().hasWriteAccess());

        client.setCurrentUser(owner);
        // The reader's id is passed in both lists and both flags are false; after the save, the
        // write list reads reader then owner, so the owner is kept after the users given.
        book.setMeta(new BralelioMetadata(new ArrayList<String>(Arrays.asList(reader.getId())),
                new ArrayList<String>(Arrays.asList(reader.getId())), false, false, client));
        shelf.save(book);
        BralelioMetadata written = shelf.<Book>all().get(0).getMeta();
        assertEquals(owner.getId(), written.getCreatorId());
        assertEquals(Arrays.asList(reader.getId(), owner.getId()), written.getUsersWithWriteAccess());
        assertEquals(Boolean.FALSE, written.isGloballyReadable());
        // Loading the same book as a plain entity checks the stored _acl map directly: its gr
        // entry must be false.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) client.entity(books).load(book.getId()).getProperty("_acl")).get("gr"));
        client.setCurrentUser(reader);
        // Now that reader holds write access, the same check that failed before succeeds.
        assertTrue(shelf.<Book>load(new Book(), book.getId()).getMeta().hasWriteAccess());
        client.setCurrentUser(null);
        // The metadata was read while owner was current; with no current user it answers false, so
        // hasWriteAccess follows the client's current user at the time of the call.
        assertFalse(written.hasWriteAccess());
    }
}
