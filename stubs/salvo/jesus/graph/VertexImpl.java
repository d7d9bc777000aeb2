// Stand-in for the graph library's salvo.jesus.graph, which no registry here serves;
// written from GraphApp's calls alone.
package salvo.jesus.graph;

public class VertexImpl implements Vertex {
	private final String label;

	public VertexImpl(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
