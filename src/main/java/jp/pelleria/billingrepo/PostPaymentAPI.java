/*
 * Retrofit declaration of a form-encoded POST that sends the signed purchase data, its signature
 * and a bonus id, with the session passed as a Cookie header; the parsed reply arrives through an
 * RxJava Observable.
 */
package jp.pelleria.billingrepo;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

public interface PostPaymentAPI {
    @FormUrlEncoded
    @POST("api/payment/google")
    Observable<PostPaymentApiResponse> save(
            @Header("Cookie") String sessionId,
            @Field("signedData") String body,
            @Field("signature") String signature,
            @Field("bonusId") int bonusId
    );
}
