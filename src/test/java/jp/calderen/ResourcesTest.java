/*
 * Scans the main Java sources as plain text and checks the resources they refer to by string.
 * Every quoted message id must have a text. Every SQL key a DAO fetches must exist and compile
 * against the database DbAccess creates.
 */
package jp.calderen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.calderen.db.DbAccess;
import jp.calderen.testing.AppTestRunner;
import jp.calderen.testing.Ui;

/** The resources the code names by string: message ids and SQL keys. */
@RunWith(AppTestRunner.class)
public class ResourcesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static List<Path> sources(String dir) throws Exception {
		try (Stream<Path> s = Files.walk(Paths.get(dir))) {
			return s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
	}

	@Test
	public void everyMessageIdTheCodeShowsHasAText() throws Exception {
		TreeSet<String> ids = new TreeSet<>();
		for (Path f : sources("src/main/java")) {
			Matcher m = Pattern.compile("\"([EIC][0-9Z]{5})\"").matcher(Files.readString(f));
			while (m.find()) {
				ids.add(m.group(1));
			}
		}
		// The minimum of 30 makes the test fail when the scan finds little or nothing, for example
		// from a wrong source path, instead of passing with no ids checked.
		assertTrue(ids.toString(), ids.size() >= 30);
		for (String id : ids) {
			assertNotNull(id, Ui.msg(app, id));
		}
	}

	@Test
	public void everySqlKeyOfTheDaosRunsAgainstTheCreatedSchema() throws Exception {
		DbAccess db = new DbAccess(app);
		int keys = 0;
		for (Path f : sources("src/main/java/jp/calderen/db/dao")) {
			String src = Files.readString(f);
			// Only DAO files that assign RES_SQL from R.xml are checked; the resource name is
			// resolved to its id at run time.
			Matcher res = Pattern.compile("RES_SQL = R\\.xml\\.(\\w+)").matcher(src);
			if (!res.find()) {
				continue;
			}
			int id = app.getResources().getIdentifier(res.group(1), "xml", app.getPackageName());
			Matcher key = Pattern.compile("getSql\\(RES_SQL, \"(\\w+)\"\\)").matcher(src);
			while (key.find()) {
				String sql = db.getSql(id, key.group(1));
				assertFalse(key.group(1), sql.trim().isEmpty());
				// compileStatement parses the SQL against the created schema without running it,
				// so an unknown table or column fails here.
				db.getDb().compileStatement(sql).close();
				keys++;
			}
		}
		db.close();
		// As with message ids, the floor keeps an empty scan from passing.
		assertTrue(keys >= 30);
	}
}
