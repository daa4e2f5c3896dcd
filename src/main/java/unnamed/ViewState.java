package unnamed;

public final class ViewState {
	public byte kind = 0;
	public int index = -1;

	public int count = 0;

	public String url = null;
	public boolean loaded = false;

	public String title = null;
	public String content = null;
	public int page = 1;
	public int pageSize = 20;

	public String error = null;

	public int selected = -1;
}
