// Stands in for the navigation SDK's pick point listener type (com.baidu.navisdk.ui.routeguide.subview.b)
// that the host hands to the pick point view; the view only keeps it.
package com.baidu.navisdk.ui.routeguide.subview;

public interface b {
}
