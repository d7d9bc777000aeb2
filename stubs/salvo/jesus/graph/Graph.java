// Stand-in for the graph library's salvo.jesus.graph, which no registry here serves;
// written from GraphApp's calls alone.
package salvo.jesus.graph;

import java.util.Iterator;
import java.util.List;

/** An undirected graph whose vertices iterate in the order they were added. */
public interface Graph {
	void add(Vertex v);

	/** Removes the vertex with every edge that touches it. */
	void remove(Vertex v);

	Edge addEdge(Vertex a, Vertex b);

	void removeEdge(Edge e);

	int getVerticesCount();

	Iterator<Vertex> getVerticesIterator();

	/** The edges that touch v. */
	List<Edge> getEdges(Vertex v);
}
