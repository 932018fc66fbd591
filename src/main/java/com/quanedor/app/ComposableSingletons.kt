package com.quanedor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$MainActivityKt` {
  /**
   * Texts are fixed Hindi strings.
   */
  @JvmField
  public val lambda_1: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "साउंडबॉक्स सेटअप"
        )
  }


  @JvmField
  public val lambda_2: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "बाद में"
        )
  }


  @JvmField
  public val lambda_3: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "नोटिफिकेशन एक्सेस दें"
        )
  }


  @JvmField
  public val lambda_4: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "बैकग्राउंड में चलने दें"
        )
  }


  @JvmField
  public val lambda_5: @Composable() (RowScope.() -> Unit) =
      @Composable
      {
        Text(
          text = "ऐप नोटिफिकेशन चालू करें"
        )
  }

}
