/*
 * Checks the word-suggestion and word-saving tasks against the bundled databases for Vietnamese as
 * the native language. Five suggestions are requested for topics 1 and 3 and compared with a
 * direct SQL join over the word, topic and translation tables. The first two suggestions are then
 * saved as selected and the third as known. The test checks the my_word rows and the sync-change
 * JSON that saving leaves behind.
 */
package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WordTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void suggestsWordsOfTheChosenTopicsThenSavesTheSelectedOnes() throws Exception {
        // The native language is set before the tasks run, and every query below filters on 'vi'.
        new Shared(context).setNativeLanguageCode("vi");
        final ArrayList<SparseArray<String>> suggested = new ArrayList<>();
        new SuggestWordsTask(context, new ArrayList<>(Arrays.asList(1, 3)), 5, new ArrayList<SparseArray<String>>(),
                new SuggestWordsTask.Callback() {
                    @Override
                    public void onLoaded(ArrayList<SparseArray<String>> words) {
                        suggested.addAll(words);
                    }
                }).execute();
        // The task hands its words back only through the callback, so the assertions wait until
        // the list has filled.
        Await.until(() -> !suggested.isEmpty());

        assertEquals(5, suggested.size());
        Set<String> topicWords = new HashSet<>(), viTranslations = new HashSet<>();
        Cursor cursor = new DataDbHelper(context).getReadableDatabase().rawQuery(
                "SELECT W.word, T.translation FROM word W JOIN word_to_topic O ON O.word_id = W._id "
                        + "JOIN translation T ON T.word_id = W._id JOIN language L ON L._id = T.language_id "
                        + "WHERE O.topic_id IN (1, 3) AND L.code = 'vi'", null);
        // These sets hold every word in topics 1 or 3 and every Vietnamese translation of them, so
        // each suggestion's entries at keys 1 and 3 must appear among them.
        while (cursor.moveToNext()) {
            topicWords.add(cursor.getString(0));
            viTranslations.add(cursor.getString(1));
        }
        cursor.close();
        for (SparseArray<String> word : suggested) {
            assertTrue(topicWords.contains(word.get(1)));
            assertTrue(viTranslations.contains(word.get(3)));
        }

        ArrayList<SparseArray<String>> selected = new ArrayList<>(suggested.subList(0, 2));
        ArrayList<SparseArray<String>> known = new ArrayList<>(suggested.subList(2, 3));
        // The flag is an array so the anonymous callback can write to it; onError leaves it false.
        final boolean[] saved = {false};
        new SaveMyWordsTask(context, selected, known, new ArrayList<SparseArray<String>>(), new SaveMyWordsTask.Callback() {
            @Override
            public void onError() {
            }

            @Override
            public void onSaved() {
                saved[0] = true;
            }
        }).execute();
        Await.until(() -> saved[0]);

        cursor = new OpenDbHelper(context).getReadableDatabase().rawQuery(
                "SELECT word, flag FROM my_word WHERE language_code = 'vi' ORDER BY flag", null);
        // There are three rows because both selected words and the known one are stored.
        assertEquals(3, cursor.getCount());
        // Rows are ordered by flag, so the last row has the largest flag; the test expects it to
        // be the known word, flagged 1.
        cursor.moveToLast();
        assertEquals(suggested.get(2).get(1), cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        cursor.close();

        JSONObject changes = new JSONObject(new Shared(context).getSyncChanges());
        // Only the object under the first key that the JSON iterator returns is read.
        JSONObject queued = changes.getJSONObject(changes.keys().next()).getJSONObject("word");
        SparseArray<String> first = suggested.get(0);
        assertTrue(queued.has(Shared.getMyWordUniqueId(first.get(1), first.get(2), first.get(3), "vi")));
        // The count of 3 shows that both selected words and the known word are queued for sync.
        assertEquals(3, queued.length());
    }
}
