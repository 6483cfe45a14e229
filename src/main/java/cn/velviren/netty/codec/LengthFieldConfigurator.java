/*
 * Adds a frame decoder and a 4-byte length prepender to each new pipeline, so every outbound
 * message goes out with its byte length in front.
 */
package cn.velviren.netty.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldPrepender;
import io.reactivex.netty.pipeline.PipelineConfigurator;

public class LengthFieldConfigurator implements PipelineConfigurator<ByteBuf, ByteBuf> {

    @Override
    public void configureNewPipeline(ChannelPipeline pipeline) {
        pipeline.addLast("decoder", new MyLengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
        pipeline.addLast("encoder", new LengthFieldPrepender(4));
    }
}
