package example;

import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubBackend;

/**
 * The library's example. It plays the host's part, and no more: Robolectric gives it the Android
 * Context. It starts the stub back end, creates the client with settings that point at it, calls a
 * few of its operations and prints what each returned. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The order matters. Both books must be saved before the filtered fetch, and the user is
     * logged out before the explicit login.
     */
    @Test
    public void run() throws Throwable {
        StubBackend backend = new StubBackend("kid_example", "example-secret");
        KCSClient client = KCSClient.getInstance(RuntimeEnvironment.getApplication(),
                new BralelioSettings("kid_example", "example-secret", backend.url()));
        System.out.println("pingService: " + client.pingService());

        EntityDict book = client.entity("books");
        book.putProperty("title", "Dune");
        book.putProperty("year", 1965);
        book.save();
        System.out.println("saved: _id " + book.getId() + ", _kmd " + book.getProperty("_kmd"));
        EntityDict loaded = client.entity("books").load(book.getId());
        System.out.println("loaded: " + loaded.getProperty("title") + " (" + loaded.getProperty("year") + ")");

        EntityDict other = client.entity("books");
        other.putProperty("title", "Neuromancer");
        other.putProperty("year", 1984);
        other.save();
        EntityCollection books = client.collection("books");
        books.addFilterCriteria("year", "<", 1970);
        // Each fetch() call is a separate request. count ignores the filter, so starting from an
        // empty stub it reports 2 books while fetch returns 1, namely Dune.
        System.out.println("fetch year < 1970: " + books.fetch().size() + " of " + books.count()
                + " books, " + books.fetch().get(0).getProperty("title"));

        client.userWithUsername("ada", "analytical");
        // Clears the client's current user and deletes the cache file, so the login below starts
        // with no current user.
        client.getCurrentUser().logout();
        BralelioUser ada = client.loginWithUsername("ada", "analytical");
        System.out.println("logged in: " + ada.getUsername() + " (_id " + ada.getId() + "), current user "
                + client.getCurrentUser().getUsername());
    }
}
