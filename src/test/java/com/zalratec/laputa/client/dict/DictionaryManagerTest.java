/*
 * Checks that the bundled default dictionary is ready through DictionaryManager and answers a
 * lookup with its explanation, or with null for a word it lacks.
 */
package com.zalratec.laputa.client.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalratec.laputa.client.dict.utils.Dictionary;
import com.zalratec.laputa.client.dict.utils.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest {
	@Test
	public void bundledDictionaryIsCopiedAndLooksUpWords() {
		Dictionary dict = DictionaryManager.getInstance(RuntimeEnvironment.getApplication())
				.getDefaultDictionary();
		assertEquals("21shiji", dict.getName());
		// Looked up with a capital C; zebra is absent, so searchWord answers null.
		assertTrue(dict.searchWord("Cat").getExplain().contains("furry animal"));
		assertNull(dict.searchWord("zebra"));
	}
}
