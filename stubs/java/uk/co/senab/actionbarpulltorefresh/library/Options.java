// Stand-in for ActionBar-PullToRefresh (the registry serves only 0.5, an apklib with another API):
// the header layout and transformer a PullToRefreshLayout is set up with.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
  /**
   * Defaults are 0 and null here; the library defaults to its own header layout and transformer.
   */
  int headerLayout;
  HeaderTransformer headerTransformer;

  public static class Builder {
    private final Options options = new Options();

    // This stand-in has no minimized header.
    public Builder noMinimize() {
      return this;
    }

    public Builder headerLayout(int layoutId) {
      options.headerLayout = layoutId;
      return this;
    }

    public Builder headerTransformer(HeaderTransformer transformer) {
      options.headerTransformer = transformer;
      return this;
    }

    public Options build() {
      return options;
    }
  }
}
