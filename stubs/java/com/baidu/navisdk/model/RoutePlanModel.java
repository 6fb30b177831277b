// Stands in for the navigation SDK's com.baidu.navisdk.model.RoutePlanModel: the route plan's via
// points and end point, and the node being picked.
package com.baidu.navisdk.model;

import java.util.ArrayList;
import java.util.List;

import com.baidu.navisdk.model.datastruct.RoutePlanNode;

public class RoutePlanModel {

	private RoutePlanNode mPointSelectNode = new RoutePlanNode();
	private List<RoutePlanNode> mViaNodes = new ArrayList<RoutePlanNode>();
	private RoutePlanNode mEndNode;

	public RoutePlanNode getPointSelectNode() {
		return mPointSelectNode;
	}

	public void addViaNode(RoutePlanNode node) {
		mViaNodes.add(node);
	}

	public List<RoutePlanNode> getViaNodes() {
		return mViaNodes;
	}

	public void setEndNode(RoutePlanNode node) {
		mEndNode = node;
	}

	public RoutePlanNode getEndNode() {
		return mEndNode;
	}
}
