/*
 * Round-trips a MappedClass through Appdata against the shared stub back end. Two notes are saved,
 * one blocking and one through a callback, then loaded by id, found by text, listed, filtered with
 * a not-equal criterion and deleted. The collection name carries a random UUID, so rows left by
 * other runs do not count.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;

import com.bralelio.persistence.mapping.IdField;
import com.bralelio.persistence.mapping.MappedClass;
import com.bralelio.persistence.mapping.MappedField;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AppdataTest {

    public static class Note implements MappedClass {
        private String id;
        private String text;

        public Note() {
        }

        Note(String id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public List<MappedField> getPersistentFields() {
            // Only text is listed here; the id is named separately by getIdField, under the Java
            // field id.
            return Arrays.asList(new MappedField("text", "text"));
        }

        @Override
        public IdField getIdField() {
            return new IdField("id");
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    @Test
    public void savesLoadsFindsFetchesAndDeletesMappedClasses() throws Throwable {
        Appdata notes = Backend.client().appdata("notes-" + UUID.randomUUID());
        notes.save(new Note("n1", "milk"));
        Backend.Outcome<Void> saved = new Backend.Outcome<Void>();
        notes.save(new Note("n2", "bread"), saved.scalar());
        // Waits for the callback save, so both notes exist before the reads below.
        saved.get();

        assertEquals("milk", notes.<Note>load(new Note(), "n1").getText());
        Backend.Outcome<Note> found = new Backend.Outcome<Note>();
        notes.findBy(new Note(), "text", "bread", found.scalar());
        assertEquals("n2", found.get().getId());
        assertEquals(2, notes.all(Note.class).size());
        // The criterion stays on the Appdata object and is applied by fetchByFilterCriteria; only
        // n2 has text other than milk, so it must come first.
        notes.addFilterCriteria("text", "!=", "milk");
        Backend.Outcome<List<Note>> fetched = new Backend.Outcome<List<Note>>();
        notes.fetchByFilterCriteria(Note.class, Backend.Outcome.list(fetched));
        assertEquals("n2", fetched.get().get(0).getId());

        notes.delete("n1");
        // After the delete, only n2 is left, so the count drops from two to one.
        assertEquals(1, notes.all(Note.class).size());
    }
}
