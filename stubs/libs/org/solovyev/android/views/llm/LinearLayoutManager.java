// Stand-in for org.solovyev.android.views.llm (linear-layout-manager), not the library itself:
// that library's manager measured its children so a RecyclerView could wrap its content. The
// support library's LinearLayoutManager does this itself through auto-measure, which this one
// keeps on.
package org.solovyev.android.views.llm;

import android.content.Context;

public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
