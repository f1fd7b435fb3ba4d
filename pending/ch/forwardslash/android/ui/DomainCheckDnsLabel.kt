/*
 * Row-scoped composable label that reads "Check <use> DNS", built from the use field of the given
 * WorkspaceDomainUse. It is written as a Function3 class so it can serve as RowScope button
 * content.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import ch.forwardslash.android.data.WorkspaceDomainUse

private class DomainCheckDnsLabel(private val use: WorkspaceDomainUse) : Function3<RowScope, Composer?, Int, Unit> {
              @Composable
              override fun invoke(p1: RowScope, p2: Composer?, p3: Int) {
                  Text("Check ${use.use} DNS")
              }
          }
