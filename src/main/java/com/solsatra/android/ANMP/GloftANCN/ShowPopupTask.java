/*
 * Callable wrapper whose call() and showPopup() both ask the manager singleton to show the given
 * file with the given query, returning the resulting PopUpsError.
 */
package com.solsatra.android.ANMP.GloftANCN;

import java.util.concurrent.Callable;

final class ShowPopupTask implements Callable<PopUpsManager.PopUpsError>
  {
    ShowPopupTask(final String filePath, final String customQuery)
      {
        this.filePath = filePath;
        this.customQuery = customQuery;
      }

    final String filePath;
    final String customQuery;

    public PopUpsManager.PopUpsError call()
      {
        return showPopup();
      }

    public PopUpsManager.PopUpsError showPopup()
      {
        return PopUpsManager.GetInstance().showComponent(true, filePath, customQuery);
      }
  }
