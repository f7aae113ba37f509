/*
 * Checks that RulesFile writes game info, rules and pile groups to an .xsol XML file in the home
 * folder and reads them back unchanged. It also checks how save names files and keeps backups,
 * when a stored demo is dropped, and how load rejects or tolerates bad input. definition builds
 * one fully filled file whose name leads to the My_Game file names the tests look for, and
 * assertFieldsEqual compares public fields by reflection.
 */
package com.telsafen.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telsafen.android.solitaires.Utils;

@RunWith(RobolectricTestRunner.class)
public class RulesFileTest {

	/**
	 * Most fields are set away from their defaults, so a field that save or load skips shows up in
	 * the round trip. The author, home page and comment hold XML special characters, a newline,
	 * characters at the top of the one- and two-byte UTF-8 ranges, the first three-byte one, and a
	 * surrogate pair.
	 */
	private static RulesFile definition() {
		RulesFile file = new RulesFile(true);
		GameInfo info = file.getInfo();
		info.mName = "My Game";
		info.mAuthor = "A. Author <a&b>";
		info.mEmail = "a@b.c";
		info.mHomePage = "http://a.b/\"q\"";
		info.mComment = "Two 'groups',\nkeys \u007F\u07FF\u0800 \uD83C\uDCA1";
		GameRules rules = file.getRules();
		rules.mAutoplay = 2;
		rules.mBaseCardType = GameRules.BASE_CARD_RANDOM_WRAP;
		rules.mRedealCount = 3;
		rules.mPackCount = 2;
		rules.mJokerCount = 1;
		rules.mPackSuit = 5;
		rules.mPackValue = 0x0FF;
		rules.mOpenCount = 3;
		rules.mRoundCount = 4;
		rules.mPackAlignX = 0;
		rules.mPackAlignY = GameRules.ALIGN_CENTER;
		rules.mPackX = 7;
		rules.mPackY = 8;

		PileGroupRules tableau = new PileGroupRules("Tableau");
		tableau.mAddType = 2;
		tableau.mAddOrder = PileGroupRules.SUIT_ORDER_ALTERNATION | PileGroupRules.VALUE_ORDER_DESCENT;
		tableau.mAddSeriesOrder = 9;
		tableau.mAddEmptyType = 2;
		tableau.mAddEmptyCard = 12;
		tableau.mAddEmptyOnlyFromSource = true;
		tableau.mRemoveType = 3;
		tableau.mRemoveSeriesOrder = 10;
		tableau.mEmptySource = true;
		tableau.mLayoutType = PileGroupRules.LAYOUT_PYRAMID;
		tableau.mLayoutElementCount = 3;
		tableau.mLayoutWidth = 4;
		tableau.mLayoutHeight = 3;
		tableau.mLeftBorder = 1;
		tableau.mLeftBorderAnchor = PileGroupRules.ANCHOR_CENTER;
		tableau.mTopBorder = 2;
		tableau.mTopBorderAnchor = PileGroupRules.ANCHOR_BOTTOM;
		tableau.mRightBorder = 3;
		tableau.mRightBorderAnchor = PileGroupRules.ANCHOR_LEFT;
		tableau.mBottomBorder = 4;
		tableau.mBottomBorderAnchor = PileGroupRules.ANCHOR_TOP;
		tableau.mCardsLayout = 2;
		tableau.mVisible = 1;
		tableau.mStartSizeType = PileGroupRules.START_SIZE_SEPARATE;
		tableau.mStartSizes = new int[] { 1, 2, 3 };
		tableau.mCloseType = PileGroupRules.SEPARATE_CARDS_CLOSED;
		tableau.mCloseCards = new int[] { 0, 1, 2 };
		tableau.mFixedCardType = PileGroupRules.FIXED_CARD_VALUE_AND_SUIT;
		tableau.mFixedCards = new int[] { 13, -1, 27 };
		tableau.mFinishType = PileGroupRules.FINISH_FIXED_SIZE;
		tableau.mFinishSize = 13;
		rules.mPileGroup.add(tableau);

		PileGroupRules foundation = new PileGroupRules("Foundation");
		foundation.mFoundation = true;
		foundation.mPackPile = true;
		rules.mPileGroup.add(foundation);
		return file;
	}

	/**
	 * Only public fields are compared, because getFields returns no others. int arrays are
	 * compared by content, and fields holding an Iterable, such as the pile group list, are
	 * skipped and checked by the caller. Everything else goes through equals, so a null in
	 * expected needs a null in actual.
	 */
	private static void assertFieldsEqual(Object expected, Object actual) throws Exception {
		for (Field field : expected.getClass().getFields()) {
			Object value = field.get(expected);
			if (value instanceof int[])
				assertArrayEquals(field.getName(), (int[]) value, (int[]) field.get(actual));
			else if (!(value instanceof Iterable))
				assertEquals(field.getName(), value, field.get(actual));
		}
	}

	@Test
	public void roundTrip() throws Exception {
		RulesFile saved = definition();
		assertTrue(saved.save());
		// save wrote the game named My Game to My_Game.xsol in the home folder, and a fresh
		// RulesFile reads that file by its path.
		RulesFile loaded = new RulesFile(true);
		loaded.load(new File(Utils.getHomeFolder(), "My_Game.xsol").getPath());
		assertFieldsEqual(saved.getInfo(), loaded.getInfo());
		assertFieldsEqual(saved.getRules(), loaded.getRules());
		// assertFieldsEqual skips the group list, so its size and each group in turn are checked
		// here.
		assertEquals(2, loaded.getRules().mPileGroup.size());
		for (int i = 0; i < 2; i++)
			assertFieldsEqual(saved.getRules().mPileGroup.get(i), loaded.getRules().mPileGroup.get(i));
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(Utils.getHomeFolder(), name).toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void saveNamesAndBak() throws Exception {
		RulesFile first = definition();
		assertTrue(first.save());
		// A second, separate RulesFile with the same name doesn't overwrite the first one's file;
		// it is saved as the numbered My_Game001.xsol.
		assertTrue(definition().save());
		assertTrue(read("My_Game001.xsol").contains("Name=\"My Game\""));

		// A later save rewrites its own file and keeps the previous content as .bak.
		first.getInfo().mAuthor = "Second";
		assertTrue(first.save());
		assertTrue(read("My_Game.xsol").contains("Author=\"Second\""));
		assertTrue(read("My_Game.xsol.bak").contains("Author=\"A. Author"));
		// The first object stays bound to its own file, so saving it again takes no further
		// number.
		assertFalse(new File(Utils.getHomeFolder(), "My_Game002.xsol").exists());
		// One attribute a line, no blank lines.
		assertFalse(read("My_Game.xsol").contains("\r\n\r\n"));
	}

	@Test
	public void saveDropsDemoWhenRulesDiffer() throws Exception {
		assertTrue(definition().save());
		RulesFile file = new RulesFile(true);
		file.load(new File(Utils.getHomeFolder(), "My_Game.xsol").getPath());
		// setDemo attaches a recorded demo to the loaded file. Whether the next save keeps it
		// depends on how far the edited rules differ from those already on disk.
		byte[] demo = { 1, 2, 3 };
		file.setDemo(demo);
		// Layout only (compare returns 1): the demo stays.
		file.getRules().mPackX = 20;
		file.getRules().mPileGroup.get(0).mLeftBorder = 9;
		assertTrue(file.save());
		assertArrayEquals(demo, file.getDemo());
		// A start size changed in place differs in play (compare returns 2): the demo is dropped.
		file.getRules().mPileGroup.get(0).mStartSizes[1] = 5;
		assertTrue(file.save());
		assertNull(file.getDemo());
	}

	/**
	 * Writes raw XML to test.xsol and loads it, so each test controls the exact input; an
	 * XmlParseException from load reaches the caller.
	 */
	private static RulesFile load(String xml) throws Exception {
		File path = new File(Utils.getHomeFolder(), "test.xsol");
		Files.write(path.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		RulesFile file = new RulesFile(true);
		file.load(path.getPath());
		return file;
	}

	@Test
	public void refusals() throws Exception {
		String info = "<Info Name=\"X\" />";
		String rules = "<Rules />";
		// Each string must be refused: the first has a root other than Solitaire, the second has
		// Version 2, and the third has a second Info element.
		for (String xml : new String[] { "<Game>" + info + rules + "</Game>",
				"<Solitaire Version=\"2\">" + info + rules + "</Solitaire>",
				"<Solitaire Version=\"1\">" + info + info + rules + "</Solitaire>" }) {
			try {
				load(xml);
				// fail throws an AssertionError, which the catch for XmlParseException doesn't
				// take, so an accepted string fails the test.
				fail(xml);
			} catch (XmlParseException expected) {
			}
		}
	}

	@Test
	public void missingAttributesKeepDefaults() throws Exception {
		// No Version attribute is given, PackCount "x" is not a number, and the pile sets only Add
		// and StartSizeType.
		RulesFile file = load("<Solitaire><Info Name=\"X\" /><Rules PackCount=\"x\">"
				+ "<Pile Name=\"P\" Add=\"1\" StartSizeType=\"1\" /></Rules></Solitaire>");
		assertEquals("", file.getInfo().mAuthor);
		// The unreadable PackCount leaves every rules field at the value a new GameRules has.
		assertFieldsEqual(new GameRules(), file.getRules());
		PileGroupRules expected = new PileGroupRules("P");
		expected.mAddType = 1;
		expected.mStartSizeType = PileGroupRules.START_SIZE_INCREASE;
		// With START_SIZE_INCREASE the loaded group holds a two-entry, zero-filled mStartSizes
		// even though the XML gives no sizes.
		expected.mStartSizes = new int[2];
		assertFieldsEqual(expected, file.getRules().mPileGroup.get(0));
	}
}
