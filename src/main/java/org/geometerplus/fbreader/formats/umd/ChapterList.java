/*
 * Named ArrayList of Chapter objects that adds no behavior.
 */
package org.geometerplus.fbreader.formats.umd;

import java.util.ArrayList;

class ChapterList extends ArrayList<Chapter> {
}
