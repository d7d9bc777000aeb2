// Stand-in for the graph library's salvo.jesus.graph, which no registry here serves;
// written from GraphApp's calls alone.
package salvo.jesus.graph;

/** An undirected edge between two vertices. */
public class Edge {
	private final Vertex a, b;

	public Edge(Vertex a, Vertex b) {
		this.a = a;
		this.b = b;
	}

	/** The edge's other end. */
	public Vertex getOppositeVertex(Vertex v) {
		return v == a ? b : a;
	}
}
