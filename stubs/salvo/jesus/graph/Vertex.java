// Stand-in for the graph library's salvo.jesus.graph, which no registry here serves;
// written from GraphApp's calls alone.
package salvo.jesus.graph;

/** A vertex of a graph, shown by its label. */
public interface Vertex {
	String getLabel();
}
