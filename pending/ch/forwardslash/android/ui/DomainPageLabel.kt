/*
 * Row-scoped composable label that shows a domain page's title and status joined by a middle dot,
 * as "Title · Status". It is written as a Function3 class so it can serve as RowScope content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import ch.forwardslash.android.data.WorkspaceDomainPage

private class DomainPageLabel(private val page: WorkspaceDomainPage) : Function3<RowScope, Composer?, Int, Unit> {
          @Composable
          override fun invoke(p1: RowScope, p2: Composer?, p3: Int) {
              Text("${page.title} \u00b7 ${page.status}")
          }
      }
