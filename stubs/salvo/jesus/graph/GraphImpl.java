// Stand-in for the graph library's salvo.jesus.graph, which no registry here serves;
// written from GraphApp's calls alone.
package salvo.jesus.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphImpl implements Graph {
	// Each vertex with the edges that touch it, in the order the vertices were added.
	private final Map<Vertex, List<Edge>> edges = new LinkedHashMap<>();

	public void add(Vertex v) {
		edges.put(v, new ArrayList<>());
	}

	public void remove(Vertex v) {
		for (Edge e : edges.remove(v))
			edges.get(e.getOppositeVertex(v)).remove(e);
	}

	public Edge addEdge(Vertex a, Vertex b) {
		Edge e = new Edge(a, b);
		edges.get(a).add(e);
		edges.get(b).add(e);
		return e;
	}

	public void removeEdge(Edge e) {
		for (List<Edge> touching : edges.values())
			touching.remove(e);
	}

	public int getVerticesCount() {
		return edges.size();
	}

	public Iterator<Vertex> getVerticesIterator() {
		return edges.keySet().iterator();
	}

	public List<Edge> getEdges(Vertex v) {
		return edges.get(v);
	}
}
