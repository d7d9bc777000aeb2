// Stand-in for the graph library's salvo.jesus.graph.visual, which no registry here serves;
// written from GraphApp's calls alone.
package salvo.jesus.graph.visual;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import salvo.jesus.graph.Graph;
import salvo.jesus.graph.Vertex;

/** A graph as shown: where each of its vertices stands. */
public class VisualGraph {
	private final Graph graph;
	private final Map<Vertex, Point> locations = new HashMap<>();

	public VisualGraph(Graph graph) {
		this.graph = graph;
	}

	public Graph getGraph() {
		return graph;
	}

	public Point getLocation(Vertex v) {
		return locations.get(v);
	}

	public void setLocation(Vertex v, Point p) {
		locations.put(v, p);
	}
}
