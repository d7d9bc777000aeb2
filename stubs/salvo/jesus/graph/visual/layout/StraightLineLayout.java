// Stand-in for the graph library's salvo.jesus.graph.visual.layout, which no registry here
// serves; written from GraphApp's calls alone.
package salvo.jesus.graph.visual.layout;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Iterator;

import salvo.jesus.graph.Vertex;
import salvo.jesus.graph.visual.VisualGraph;

/** Places the vertices evenly on a circle that fits the editor; edges are straight lines. */
public class StraightLineLayout implements GraphLayoutManager {
	private static final int MARGIN = 40;

	private final VisualGraph visualGraph;

	public StraightLineLayout(VisualGraph visualGraph) {
		this.visualGraph = visualGraph;
	}

	public void layout(Dimension size) {
		int count = visualGraph.getGraph().getVerticesCount();
		double radius = Math.max(0, Math.min(size.width, size.height) / 2 - MARGIN);
		Iterator<Vertex> it = visualGraph.getGraph().getVerticesIterator();
		for (int i = 0; it.hasNext(); i++) {
			// The first vertex stands at the top, the rest follow clockwise.
			double angle = 2 * Math.PI * i / count - Math.PI / 2;
			visualGraph.setLocation(it.next(), new Point(
					(int) (size.width / 2 + radius * Math.cos(angle)),
					(int) (size.height / 2 + radius * Math.sin(angle))));
		}
	}
}
