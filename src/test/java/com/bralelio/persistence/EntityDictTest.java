/*
 * Tests single-entity work on EntityDict: save, load, delete, findBy, fetchOne, deleteAll, and the
 * exceptions that error statuses turn into. Each test uses a new collection name from
 * collection(), and counts are read through client.collection(name).count(). Callback forms pass a
 * Backend.Outcome and read get() or error(), and synchronous forms return or throw. The last test
 * makes Backend.stranger the current user and puts the previous user back in finally.
 */
package com.bralelio.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelio.Backend;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntityDictTest {

    private static String collection() {
        return "books-" + UUID.randomUUID();
    }

    @Test
    public void savesLoadsAndDeletesAnEntity() throws Throwable {
        KCSClient client = Backend.client();
        String books = collection();
        EntityDict book = client.entity(books);
        book.putProperty("title", "Dune");
        Backend.Outcome<EntityDict> saved = new Backend.Outcome<EntityDict>();
        book.save(saved.scalar());
        // The saved entity comes back with an id assigned by the service.
        String id = saved.get().getId();
        assertNotNull(id);

        Backend.Outcome<EntityDict> loaded = new Backend.Outcome<EntityDict>();
        client.entity(books).load(id, loaded.scalar());
        assertEquals("Dune", loaded.get().getProperty("title"));

        Backend.Outcome<Void> deleted = new Backend.Outcome<Void>();
        client.entity(books).delete(id, deleted.scalar());
        deleted.get();
        // After the delete the collection is empty.
        assertEquals(Integer.valueOf(0), client.collection(books).count());
    }

    @Test
    public void saveCreatesWithoutAnIdAndUpdatesWithOne() throws Throwable {
        KCSClient client = Backend.client();
        String books = collection();
        EntityDict book = client.entity(books);
        book.putProperty("title", "Dune");
        // A first save with no id creates the entity and sets its id.
        book.save();
        String id = book.getId();
        book.putProperty("title", "Dune Messiah");
        // A save with an id updates that entity: the id stays the same, the count stays 1 and the
        // loaded title is the new one.
        book.save();
        assertEquals(id, book.getId());
        assertEquals(Integer.valueOf(1), client.collection(books).count());
        assertEquals("Dune Messiah", client.entity(books).load(id).getProperty("title"));

        EntityDict given = client.entity(books);
        // An "_id" set before the first save becomes the id, adding a second entity.
        given.putProperty("_id", "chosen");
        given.save();
        assertEquals(Integer.valueOf(2), client.collection(books).count());
        assertEquals("chosen", client.entity(books).load("chosen").getId());
    }

    @Test
    public void findByMatchesEachValueTypeAndFetchOneByExample() throws Throwable {
        KCSClient client = Backend.client();
        String books = collection();
        Date published = new Date(0);
        EntityDict book = client.entity(books);
        book.putProperty("title", "Dune");
        book.putProperty("pages", 412);
        book.putProperty("price", 9.5);
        book.putProperty("inPrint", true);
        // A char is used, so findBy is also covered for characters.
        book.putProperty("grade", 'A');
        book.putProperty("published", published);
        book.save();
        EntityDict other = client.entity(books);
        other.putProperty("title", "other");
        // A second entity makes findBy pick the match rather than the only entity in the
        // collection.
        other.save();

        Backend.Outcome<EntityDict> byString = new Backend.Outcome<EntityDict>();
        client.entity(books).findBy("title", "Dune", byString.scalar());
        Backend.Outcome<EntityDict> byInt = new Backend.Outcome<EntityDict>();
        client.entity(books).findBy("pages", 412, byInt.scalar());
        Backend.Outcome<EntityDict> byDouble = new Backend.Outcome<EntityDict>();
        client.entity(books).findBy("price", 9.5, byDouble.scalar());
        Backend.Outcome<EntityDict> byBoolean = new Backend.Outcome<EntityDict>();
        client.entity(books).findBy("inPrint", true, byBoolean.scalar());
        Backend.Outcome<EntityDict> byChar = new Backend.Outcome<EntityDict>();
        client.entity(books).findBy("grade", 'A', byChar.scalar());
        Backend.Outcome<EntityDict> byDate = new Backend.Outcome<EntityDict>();
        client.entity(books).findBy("published", published, byDate.scalar());
        // Each of the six findBy calls, one per value type, must return the same book.
        for (Backend.Outcome<EntityDict> found : Arrays.asList(byString, byInt, byDouble, byBoolean, byChar, byDate)) {
            assertEquals(book.getId(), found.get().getId());
        }

        EntityDict example = client.entity(books);
        example.putProperty("pages", 412);
        Backend.Outcome<EntityDict> one = new Backend.Outcome<EntityDict>();
        // fetchOne matches on the example's properties, here only pages 412, and finds Dune.
        client.entity(books).fetchOne(example, one.scalar());
        assertEquals("Dune", one.get().getProperty("title"));

        Backend.Outcome<EntityDict> none = new Backend.Outcome<EntityDict>();
        client.entity(books).findBy("title", "missing", none.scalar());
        // No match reports BralelioException itself, not a subclass.
        assertEquals(BralelioException.class, none.error().getClass());
    }

    @Test
    public void deleteAllEmptiesTheCollection() throws Throwable {
        KCSClient client = Backend.client();
        String books = collection();
        for (int i = 0; i < 3; i++) {
            EntityDict book = client.entity(books);
            book.putProperty("n", i);
            book.save();
        }
        // deleteAll removes all three saved entities.
        client.entity(books).deleteAll();
        assertEquals(Integer.valueOf(0), client.collection(books).count());
    }

    @Test
    public void badStatusesRaiseExceptions() throws Throwable {
        KCSClient client = Backend.client();
        try {
            client.entity(collection()).load("missing");
            fail("a missing entity must not load");
        } catch (NotAuthorizedException e) {
            fail("a 404 is no authorization failure");
        } catch (BralelioException e) {
            // The failure for a missing entity carries 404 in its message.
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        try {
            client.entity(collection()).delete("missing");
            fail("a missing entity must not delete");
        } catch (BralelioException e) {
            // The delete failure's message contains the requested id "missing".
            assertTrue(e.getMessage(), e.getMessage().contains("missing"));
        }

        BralelioUser stranger = Backend.stranger(client);
        BralelioUser before = client.getCurrentUser();
        client.setCurrentUser(stranger);
        EntityDict refused = client.entity(collection());
        // The value is a mutable ArrayList, so the check below also shows that the refused save
        // leaves the local property as it was.
        refused.putProperty("tags", new ArrayList<Object>(Arrays.asList("a")));
        try {
            refused.save();
            fail("refused credentials must not save");
        } catch (NotAuthorizedException e) {
            // Refused credentials surface as NotAuthorizedException, with "stranger" in its
            // message.
            assertTrue(e.getMessage(), e.getMessage().contains("stranger"));
            assertEquals(Arrays.asList("a"), refused.getProperty("tags"));
        } finally {
            // Restores the user that was current before, whether or not the save failed.
            client.setCurrentUser(before);
        }
    }
}
