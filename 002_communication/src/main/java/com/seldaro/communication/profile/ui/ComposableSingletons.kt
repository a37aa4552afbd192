package com.seldaro.communication.profile.ui

import androidx.compose.runtime.Composable
import com.seldaro.communication.profile.ui.component.EducationalInfoCard

/**
 * Created once at file level, so every caller shares one lambda instance.
 */
internal val educationalInfoCardLambda: @Composable () -> Unit = {
  EducationalInfoCard()
}
