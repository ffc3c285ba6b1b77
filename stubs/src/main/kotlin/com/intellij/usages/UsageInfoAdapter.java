// Stand-in for the host platform's usages that stand for usage infos (the rows of Find in Files).
package com.intellij.usages;

import com.intellij.usageView.UsageInfo;
import java.util.concurrent.CompletableFuture;

public interface UsageInfoAdapter extends Usage {
  String getPath();

  int getLine();

  UsageInfo[] getMergedInfos();

  CompletableFuture<UsageInfo[]> getMergedInfosAsync();
}
