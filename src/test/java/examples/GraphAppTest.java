/*
 * Tests drive GraphApp's console end to end through swapped standard streams: typeAt points
 * System.in at a TypedInput of canned answers and System.out at a buffer, then runs a start
 * action. It waits until the console reads past the last answer, restores both streams and returns
 * everything printed, which the tests match line by line. console starts a GraphApp.Console thread
 * on a small graph built by graph(). count tallies phrases such as moves or cycle notices.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import salvo.jesus.graph.Graph;
import salvo.jesus.graph.GraphImpl;
import salvo.jesus.graph.Vertex;
import salvo.jesus.graph.VertexImpl;

/**
 * Drives the program as a user does: answers typed at the console's prompts, read back from
 * what it prints. The answer that quits (System.exit) is never given.
 */
public class GraphAppTest {

	@Test
	public void closingTheWindowStartsTheConsoleOnThePresetGraph() throws Exception {
		GraphApp app = new GraphApp();
		Graph shown = app.gedit1.getVisualGraph().getGraph();
		assertEquals(6, shown.getVerticesCount());
		// Each edge sits in the edge list of both its ends, so the summed list sizes count every
		// edge twice: 16 ends make the 8 edges.
		int edgeEnds = 0;
		for (Iterator<Vertex> it = shown.getVerticesIterator(); it.hasNext();)
			edgeEnds += shown.getEdges(it.next()).size();
		assertEquals(8, edgeEnds / 2);

		// No answers are queued, so the console's first read counts the latch down at once and out
		// holds only what was printed before that first prompt.
		String out = typeAt(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
		app.dispose();
		assertTrue(out, out.startsWith("Found 6 vertices\nEdge function is"));
	}

	@Test
	public void functionsAreChosenWithRepromptsOnBadInput() throws Exception {
		// Traced: "x" is no number and "4" is out of range, so both reprompt; "2" picks Square for
		// edges; "0" is out of range again; "3" picks Log for nodes.
		String out = console(graph(2, 0, 1), "x", "4", "2", "0", "3");
		assertTrue(out, out.contains("Bad input... please reenter."));
		assertTrue(out, out.contains("You must enter a value between 1 and 3; please reenter."));
		assertTrue(out, out.contains("Edge function: Square\n"));
		assertTrue(out, out.contains("Node function: Log\n"));
	}

	@Test
	public void randomWeightsAreSymmetricAndOnlyJoinedPairsHaveOne() throws Exception {
		String out = console(graph(3, 0, 1, 1, 2), "1", "1", "1");
		String[][] weights = new String[3][];
		for (int i = 0; i < 3; i++) {
			// Captures the tab-separated cells between the row label and the row's closing tab.
			Matcher row = Pattern.compile("\nV-" + i + "\t(.*)\t\n").matcher(out);
			assertTrue(out, row.find());
			weights[i] = row.group(1).split("\t");
		}
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				assertEquals(weights[i][j], weights[j][i]);
				// On the path 0-1-2 only the pair 0 and 2 is unjoined and printed as "---"; the
				// diagonal and the joined pairs must parse as numbers from 0.2 to 5.
				if (Math.abs(i - j) == 2) assertEquals("---", weights[i][j]);
				else {
					double w = Double.parseDouble(weights[i][j]);
					assertTrue(weights[i][j], w >= 0.2 && w <= 5);
				}
			}
	}

	@Test
	public void iterativeAddsAgentsOneAtATime() throws Exception {
		String out = console(graph(2, 0, 1), "1", "1", "0", "1", "2", "3", "1");
		// Each (.*\n)* lets other lines stand between the three additions, but the order 0, 1, 0
		// is fixed.
		assertTrue(out, Pattern.compile("\\(0\\) Agent added to vertex 0\n(.*\n)*\\(1\\) Agent added to vertex 1\n"
				+ "(.*\n)*\\(2\\) Agent added to vertex 0\n").matcher(out).find());
		// With one vertex occupied the deviation stays at Double.MAX_VALUE, as far as a long reaches.
		assertTrue(out, out.contains("Vertex 0: 1 agents\t\t(cost: 2.0\tdeviation from 0: 9.223372036854776E16)"));
		// endsWith proves the output stops at the continue prompt, where the console waits for the
		// answer that is not given.
		assertTrue(out, out.endsWith("Vertex 0: 2 agents\t\t(cost: 5.0\tdeviation from 1: 6.0)\n"
				+ "  Vertex 1: 1 agents\t\t(cost: 4.0\tdeviation from 0: 5.0)\n\nType 1 to continue, or any other number to quit: "));
	}

	@Test
	public void uniformGivesTheLastVertexTheRemainderThenMoves() throws Exception {
		// 10 agents on 3 vertices start as 3, 3, 4; one agent then leaves the joined pair.
		String out = console(graph(3, 0, 1), "1", "1", "0", "1", "1", "10", "2");
		assertEquals(1, count(out, "Move from"));
		assertTrue(out, out.contains("Move from 0 to 2 (gain 1.0)"));
		assertTrue(out, out.contains("Found an equilibrium!\n  Vertex 0: 2 agents\t\t(cost: 5.0\tdeviation from 1: 5.0)\n"
				+ "  Vertex 1: 3 agents\t\t(cost: 5.0\tdeviation from 0: 5.0)\n"
				+ "  Vertex 2: 5 agents\t\t(cost: 5.0\tdeviation from 0: 6.0)\n"));
	}

	@Test
	public void randomRunsAgainOnRequest() throws Exception {
		String out = console(graph(3, 0, 1, 1, 2), "1", "1", "0", "1", "1", "6", "3", "1", "0");
		assertEquals(2, count(out, "Initial distribution:"));
		assertEquals(2, count(out, "Type 1 for another random run: "));
		// find resumes after its last match, so the loop checks the two runs' equilibria in turn,
		// each holding all 6 agents.
		Matcher agents = Pattern.compile("Found an equilibrium!\n.*: (\\d+) agents.*\n.*: (\\d+) agents.*\n.*: (\\d+) agents").matcher(out);
		for (int run = 0; run < 2; run++) {
			assertTrue(out, agents.find());
			assertEquals(6, Integer.parseInt(agents.group(1)) + Integer.parseInt(agents.group(2)) + Integer.parseInt(agents.group(3)));
		}
	}

	@Test
	public void continueStartsANewRoundOnTheSameGraphWithItsOwnFunctions() throws Exception {
		// 4 agents on a joined pair, alpha = beta = 1: with square costs 2 and 2 stay (cost 4 + 4),
		// with log costs all gather on one vertex (cost log 5).
		String out = console(graph(2, 0, 1), "2", "2", "0", "1", "1", "4", "2", "1", "3", "3", "0", "1", "1", "4", "2");
		// The graph summary prints once but the function prompt twice, so continuing keeps the
		// graph and asks for functions again.
		assertEquals(1, count(out, "Found 2 vertices"));
		assertEquals(2, count(out, "Edge function is"));
		assertTrue(out, out.contains("Vertex 0: 2 agents\t\t(cost: 8.0"));
		assertTrue(out, out.contains("Vertex 1: 4 agents\t\t(cost: 1.61"));
	}

	@Test
	public void cyclesRestartThenAllDistributionsOfAllAgentsAreSearched() throws Exception {
		// Square edge and linear node costs on two joined pairs: 5 agents have no equilibrium,
		// so every run cycles, and the search checks all 56 ways to place 5 agents on 4 vertices.
		String out = console(graph(4, 0, 1, 2, 3), "2", "1", "0", "1", "2", "5", "1", "1");
		// 21 notices against 20 restarts: one more cycle than there are restarts.
		assertEquals(21, count(out, "Cycle detected: randomizing."));
		assertTrue(out, out.contains("Failed to avoid cycles on 20 repeated restarts."));
		// Placing 5 agents on 4 vertices has C(5+3, 3) = 56 distributions.
		assertTrue(out, out.contains("No equilibrium exists. (Checked 56 distributions.)"));
		assertFalse(out, out.contains("Weights:"));
	}

	/**
	 * Labels run from "1" while edgeEnds holds 0-based indices read in pairs: graph(3, 0, 1, 1, 2)
	 * labels 1, 2, 3 and joins 1-2 and 2-3.
	 */
	private static Graph graph(int vertices, int... edgeEnds) {
		Graph graph = new GraphImpl();
		Vertex[] v = new Vertex[vertices];
		for (int i = 0; i < vertices; i++) graph.add(v[i] = new VertexImpl(String.valueOf(i + 1)));
		for (int i = 0; i < edgeEnds.length; i += 2) graph.addEdge(v[edgeEnds[i]], v[edgeEnds[i + 1]]);
		return graph;
	}

	private static int count(String text, String part) {
		// Pattern.quote keeps characters such as "(" literal, and limit -1 keeps trailing empty
		// pieces so a match at the very end still counts: "a,b," gives 3 pieces, 2 matches.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** Starts the console on the graph and types the answers, until it asks for one more. */
	private static String console(Graph graph, String... answers) throws Exception {
		return typeAt(() -> {
			GraphApp.Console console = new GraphApp.Console(null, graph);
			// The thread is left blocked on its next read when the test ends, and as a daemon it
			// does not keep the JVM alive.
			console.setDaemon(true);
			console.start();
		}, answers);
	}

	private static String typeAt(Runnable start, String... answers) throws Exception {
		TypedInput in = new TypedInput(answers);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		InputStream stdin = System.in;
		// System.in is swapped before start runs, so the console's reader wraps the TypedInput.
		System.setIn(in);
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			start.run();
			in.awaitUsedUp();
		} finally {
			System.setOut(stdout);
			System.setIn(stdin);
		}
		// Decoded as UTF-8, the charset the PrintStream above was given.
		return out.toString("UTF-8");
	}

	/**
	 * Stands for a terminal on System.in: hands over one typed line per read, reports nothing
	 * available beyond it, and blocks for ever once its lines are used up.
	 */
	private static class TypedInput extends InputStream {
		/**
		 * One entry per answer, each ending in a newline so the console sees a complete line.
		 */
		private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		/**
		 * Counted down when a read finds no answer left, that is, when the console asks for one
		 * more than it was given.
		 */
		private final CountDownLatch usedUp = new CountDownLatch(1);

		TypedInput(String... answers) {
			for (String answer : answers) lines.add(answer + "\n");
		}

		void awaitUsedUp() throws InterruptedException {
			// A console that stops asking or loops silently fails the test after 30 seconds
			// instead of hanging it.
			assertTrue("the console did not ask for another answer", usedUp.await(30, TimeUnit.SECONDS));
		}

		public int read() {
			// Only bulk reads are served, so a caller reading byte by byte fails at once.
			throw new UnsupportedOperationException("the console reads lines");
		}

		public int read(byte[] b, int off, int len) {
			// Checked before take, so the latch fires on exactly the read that is about to block
			// for ever.
			if (lines.isEmpty()) usedUp.countDown();
			try {
				byte[] line = lines.take().getBytes(StandardCharsets.UTF_8);
				// The whole line is copied in one read, relying on len leaving room for it; the
				// answers here are a few bytes.
				System.arraycopy(line, 0, b, off, line.length);
				return line.length;
			} catch (InterruptedException e) {
				// An interrupted read reports end of stream to the reader.
				return -1;
			}
		}

		public int available() {
			// Reporting nothing available stops a reader from filling its buffer ahead, which
			// would take the next answer early or trip the latch before the console prompts.
			return 0;
		}
	}
}
