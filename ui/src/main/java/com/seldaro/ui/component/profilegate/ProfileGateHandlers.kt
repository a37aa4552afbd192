package com.seldaro.ui.component.profilegate

/** What a profile gate needs: read the current profile, or create one. */
interface ProfileGateHandlers<RetrieveReq, CreateReq, Res> {
    suspend fun retrieve(request: RetrieveReq): Result<Res>

    suspend fun create(request: CreateReq): Result<Res>
}
