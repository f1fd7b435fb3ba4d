/*
 * Row-scoped composable label that reads "Enable <kind>". It takes a plain string rather than a
 * WorkspaceDomainUse, so it can be shown before any use record exists.
 */
package ch.forwardslash.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

private class DomainEnableLabel(private val kind: String) : Function3<RowScope, Composer?, Int, Unit> {
              @Composable
              override fun invoke(p1: RowScope, p2: Composer?, p3: Int) {
                  Text("Enable $kind")
              }
          }
